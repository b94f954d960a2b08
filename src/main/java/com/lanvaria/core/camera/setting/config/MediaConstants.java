package com.lanvaria.core.camera.setting.config;

/**
 * The iCatch preview's options: whether its transport stream is dumped to a file, and whether the
 * camera is a panorama one (its preview then goes to the panorama player).
 */
public final class MediaConstants {
    public static boolean dumpTransportStream;
    public static boolean panoramaMode;

    private MediaConstants() {
    }
}
