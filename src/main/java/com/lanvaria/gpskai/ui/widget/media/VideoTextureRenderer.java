package com.lanvaria.gpskai.ui.widget.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A video texture: the latest frame of one video source with its filter, known by a texture id so
 * that other surfaces (ShareTextureView, MediaSurface) can draw it too. Without GL the texture is a
 * Bitmap, and a transform is a 3x3 matrix (android.graphics.Matrix values) in unit coordinates: it
 * maps the frame, 0..1 on both axes, onto its place in a target that is 0..1 on both axes, so one
 * transform serves targets of any size.
 */
public abstract class VideoTextureRenderer {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);
    private static final Map<Integer, VideoTextureRenderer> textures = new ConcurrentHashMap<>();
    private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /** The filters by index: 0 none, 1 black and white, 2 sepia, 3 negative. */
    private static final float[][] FILTERS = {
            null,
            {0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0},
    };

    private final int textureId = nextTextureId.getAndIncrement();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float[] transform = IDENTITY.clone();
    private volatile Bitmap frame;

    protected VideoTextureRenderer() {
        textures.put(textureId, this);
    }

    /** The renderer of the texture with this id, or null once it is released. */
    static VideoTextureRenderer forTexture(int textureId) {
        return textures.get(textureId);
    }

    static float[] identity() {
        return IDENTITY.clone();
    }

    int getTextureId() {
        return textureId;
    }

    Bitmap getFrame() {
        return frame;
    }

    void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    /** Sets the filter by index (see FILTERS); any other index draws the frame unfiltered. */
    void setFilter(int index) {
        paint.setColorFilter(index > 0 && index < FILTERS.length ? new ColorMatrixColorFilter(FILTERS[index]) : null);
    }

    /** The transform the video view shows the frame with (unit coordinates, see above). */
    public float[] getTransform() {
        return transform.clone();
    }

    void setTransform(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        transform = values;
    }

    /** Draws the frame, filtered, into a target of width x height at the canvas origin, through the transform. */
    void draw(Canvas canvas, int width, int height, float[] transform) {
        Bitmap f = frame;
        if (f == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setValues(transform);
        matrix.preScale(1f / f.getWidth(), 1f / f.getHeight());
        matrix.postScale(width, height);
        canvas.drawBitmap(f, matrix, paint);
    }

    /** Gives up the texture: its id no longer finds it and it has no frame. */
    void release() {
        textures.remove(textureId);
        frame = null;
    }
}
