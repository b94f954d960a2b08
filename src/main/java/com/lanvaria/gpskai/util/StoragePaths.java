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
    /** Snapshots from the preview and the recordings made from the screen or with music. */
    public static final String mediaDir = rootDir + "/Media";
    /** The single shots of a panorama, before they are stitched. */
    public static final String panoDir = rootDir + "/Pano";
    public static final String logDir = rootDir + "/Log";
    /** Crash reports, and the feedback the user adds to them before sharing. */
    public static final String crashDir = rootDir + "/Crash";
    /** Firmware files for the devices, copied here before an update sends them. */
    public static final String firmwareDir = rootDir + "/Firmware";
    /** Videos recorded from the iCatch camera's stream. */
    public static final String videoDir = rootDir + "/Video";

    private StoragePaths() {
    }
}
