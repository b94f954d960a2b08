package com.lanvaria.core.image.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Returns the bitmap scaled, with filtering, to width x height (rounded to whole pixels, at least
     * 1). With recycle set the source is recycled once the copy is made.
     */
    public static Bitmap scale(Bitmap src, float width, float height, boolean recycle) {
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        if (recycle && scaled != src) {
            src.recycle();
        }
        return scaled;
    }
}
