package com.lanvaria.gpskai.util;

import android.os.Environment;

/**
 * Where the app keeps its files on the phone's storage. The upper-case names are relative to the
 * storage's root; the lower-case ones are absolute.
 */
public final class StoragePaths {
    public static final String ROOT_DIR = "/GPSKAI";
    public static final String RECORD_DIR = ROOT_DIR + "/Record";

    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + ROOT_DIR;
    public static final String recordDir = Environment.getExternalStorageDirectory().getPath() + RECORD_DIR;
    public static final String MP3_DIR = rootDir + "/Mp3";
    public static final String photoDir = rootDir + "/Photo";

    private StoragePaths() {
    }
}
