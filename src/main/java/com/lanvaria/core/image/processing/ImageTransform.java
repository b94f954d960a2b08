package com.lanvaria.core.image.processing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scales and transforms captured frames, so that a saved picture shows what the zoomed, rotated
 * and moved video view showed.
 */
public final class ImageTransform {

    private ImageTransform() {
    }

    /**
     * Scales the bitmap to width x height. With keepRatio the picture keeps its aspect ratio and
     * fits inside width x height instead. filter smooths the scaling; with copy the result is a new
     * bitmap even at the source's size. The source stays the caller's (callers draw it again).
     */
    public static Bitmap scale(Bitmap src, float width, float height, boolean keepRatio, boolean filter,
                               boolean copy) {
        float sx = width / src.getWidth();
        float sy = height / src.getHeight();
        if (keepRatio) {
            sx = sy = Math.min(sx, sy);
        }
        int w = Math.max(1, Math.round(src.getWidth() * sx));
        int h = Math.max(1, Math.round(src.getHeight() * sy));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, filter);
        return copy && scaled == src ? src.copy(src.getConfig(), true) : scaled;
    }

    /**
     * Draws the bitmap into a new width x height picture on black: stretched to fill it, then
     * zoomed by scale and turned by degrees about the centre, then moved by (dx, dy). A null paint
     * draws with filtering. With recycle the source is freed afterwards.
     */
    public static Bitmap transform(Bitmap src, int width, int height, float dx, float dy, int degrees,
                                   float scale, Paint paint, boolean recycle) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.BLACK);
        float cx = width / 2f;
        float cy = height / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / src.getWidth(), (float) height / src.getHeight());
        matrix.postScale(scale, scale, cx, cy);
        matrix.postRotate(degrees, cx, cy);
        matrix.postTranslate(dx, dy);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, matrix, paint != null ? paint : new Paint(Paint.FILTER_BITMAP_FLAG));
        if (recycle) {
            src.recycle();
        }
        return out;
    }
}
