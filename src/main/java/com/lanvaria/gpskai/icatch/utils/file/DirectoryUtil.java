package com.lanvaria.gpskai.icatch.utils.file;

import java.io.File;

/**
 * Folders on the phone.
 */
public final class DirectoryUtil {
    private DirectoryUtil() {
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean makeDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
