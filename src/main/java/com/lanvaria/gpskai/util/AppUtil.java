package com.lanvaria.gpskai.util;

import android.os.StatFs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for the app's files.
 */
public final class AppUtil {
    private AppUtil() {
    }

    /** Free bytes on the storage that holds StoragePaths.recordDir. */
    public static long getAvailableSpace() {
        return new StatFs(StoragePaths.recordDir).getAvailableBytes();
    }

    /** A new video file name (no folder) for the camera index, ending in ext. */
    public static String getVideoName(int index, String ext) {
        return "VID_" + now() + "_" + index + ext;
    }

    /** A new photo file name (no folder). */
    public static String createPhotoName() {
        return "IMG_" + now() + ".jpg";
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
