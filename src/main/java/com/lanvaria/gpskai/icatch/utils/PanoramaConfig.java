/*
 * Holds the panorama preview's image width and height as process-wide values, written under the
 * class lock.
 */
package com.lanvaria.gpskai.icatch.utils;

/**
 * The panorama preview's image size.
 */
public final class PanoramaConfig {
    private static int width, height;

    private PanoramaConfig() {
    }

    public static synchronized void setImageSize(int w, int h) {
        width = w;
        height = h;
    }

}
