package com.lanvaria.gpskai.util;

/**
 * Facts about the devices the app works with.
 */
public final class SystemUtil {
    /** The start of the camera's WiFi name, left out where the app shows the device's name. */
    public static final String devicePrefix = "GPSKAI_";

    private SystemUtil() {
    }
}
