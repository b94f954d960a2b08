package com.lanvaria.gpskai.util;

import java.io.File;

/**
 * Files the app shares, saves and removes.
 */
public final class FileShareUtil {
    private FileShareUtil() {
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
