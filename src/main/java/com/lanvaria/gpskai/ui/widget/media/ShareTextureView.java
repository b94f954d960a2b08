package com.lanvaria.gpskai.ui.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A second, small view of the live picture. It draws the texture it is given (the video view's
 * frame, through the video view's transform) into a surface of the size it was prepared with, and
 * shows that surface on the TextureView whenever the TextureView has its own surface to draw on.
 */
public class ShareTextureView extends TextureView {
    private int textureId;
    private float[] transform = VideoTextureRenderer.identity();
    private Bitmap surface;

    public ShareTextureView(Context context) {
        super(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPrepared() {
        return surface != null;
    }

    /** Makes the drawing surface; a size of 0 (a view not laid out yet) leaves it unprepared. */
    public void prepare(int width, int height) {
        if (width > 0 && height > 0) {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    public void setTextureID(int textureId) {
        this.textureId = textureId;
    }

    /** The transform to draw the texture with (see VideoTextureRenderer). */
    public void setTransform(float[] transform) {
        this.transform = transform.clone();
    }

    /** Draws the texture's current frame into the surface and shows it. */
    public void render() {
        VideoTextureRenderer texture = VideoTextureRenderer.forTexture(textureId);
        if (surface == null || texture == null) {
            return;
        }
        Canvas canvas = new Canvas(surface);
        canvas.drawColor(Color.BLACK);
        texture.draw(canvas, surface.getWidth(), surface.getHeight(), transform);
        Canvas screen = lockCanvas();
        if (screen != null) {
            screen.drawBitmap(surface, null, new Rect(0, 0, getWidth(), getHeight()), null);
            unlockCanvasAndPost(screen);
        }
    }

    /** Drops the surface and the texture; prepare() makes a new surface. */
    public void release() {
        surface = null;
        textureId = 0;
    }
}
