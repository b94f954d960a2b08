package com.lanvaria.gpskai.util;

import java.io.File;

/**
 * Removes the app's files.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes the file, or everything inside the folder and its subfolders; the folder itself
     * stays, since the app keeps writing there. False when something could not be deleted.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return !file.exists() || file.delete();
        }
        boolean deleted = true;
        for (File child : children) {
            deleted &= !child.isDirectory() || delete(child);
            deleted &= child.delete();
        }
        return deleted;
    }
}
