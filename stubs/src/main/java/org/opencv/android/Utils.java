/*
 * Stand-in for OpenCV's Android helpers (org.opencv.android.Utils), whose matToBitmap is native
 * and cannot load in this JVM. It copies the stand-in Mat's RGBA pixels into the bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public final class Utils {
    private Utils() {
    }

    /**
     * Copies the Mat's pixels into the bitmap, which has the Mat's size. With premultiplyAlpha
     * each colour is first multiplied by the pixel's alpha.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        int width = mat.width(), height = mat.height();
        byte[] rgba = mat.getData();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = rgba[i * 4] & 0xff, g = rgba[i * 4 + 1] & 0xff, b = rgba[i * 4 + 2] & 0xff;
            int a = rgba[i * 4 + 3] & 0xff;
            if (premultiplyAlpha) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
