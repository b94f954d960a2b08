package com.lanvaria.core.camera.global.data;

/**
 * The iCatch camera's app-wide choices: whether new camera files are downloaded as they come, and
 * how full (in GB) the download folder may get before they stop.
 */
public final class GlobalInfo {
    /** On until a message 513 (the auto-download option) turns it off. */
    public static boolean autoDownload = true;
    public static float autoDownloadSizeLimit = 2;

    private GlobalInfo() {
    }
}
