package com.lanvaria.gpskai.ui.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import media.codec.record.RecordCallback;

/**
 * Records the live picture into a file. Each drawFrame() draws the texture it is given, through
 * the transform it is given, into a surface of the prepared size and appends that picture, at the
 * recording's size, to the file as a JPEG: the file is the frames as JPEGs one after another, as
 * the ijkplayer stand-in reads a stream. JPEG frames carry no bitrate and no timing, so the bitrate
 * and frame rate asked for are not kept.
 */
public class MediaSurface {
    private static final int JPEG_QUALITY = 90;

    private RecordCallback callback;
    private int textureId;
    private float[] transform = VideoTextureRenderer.identity();
    private Bitmap surface;
    private OutputStream out;
    private String path;
    private int width, height;

    public MediaSurface(Context context) {
    }

    public void setRecordCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public boolean isRecording() {
        return out != null;
    }

    /** Opens the file at path for frames of width x height; a file that cannot be opened is reported as onError(). */
    public void startRecording(int width, int height, int bitrate, String path, int fps) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            callback.onError();
            return;
        }
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /** Closes the file and reports it complete. */
    public void stopRecording() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            out = null;
            callback.onError();
            return;
        }
        out = null;
        callback.onCompletion(path);
    }

    /** Stops recording and drops the surface and the texture. */
    public void release() {
        stopRecording();
        surface = null;
        textureId = 0;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** Recording, with a texture to draw from. */
    public boolean isActive() {
        return isRecording() && VideoTextureRenderer.forTexture(textureId) != null;
    }

    public boolean isPrepared() {
        return surface != null;
    }

    /** Makes the drawing surface; a size of 0 leaves it unprepared. */
    public void prepare(int width, int height) {
        if (width > 0 && height > 0) {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /** The transform to draw the texture with (see VideoTextureRenderer). */
    public void setTransform(float[] transform) {
        this.transform = transform.clone();
    }

    /** Draws the texture's current frame and appends it to the file; a failed write ends the recording with onError(). */
    public void drawFrame() {
        VideoTextureRenderer texture = VideoTextureRenderer.forTexture(textureId);
        if (out == null || surface == null || texture == null) {
            return;
        }
        Canvas canvas = new Canvas(surface);
        canvas.drawColor(Color.BLACK);
        texture.draw(canvas, surface.getWidth(), surface.getHeight(), transform);
        boolean scaled = surface.getWidth() != width || surface.getHeight() != height;
        Bitmap frame = scaled ? Bitmap.createScaledBitmap(surface, width, height, true) : surface;
        boolean written = frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        if (scaled) {
            frame.recycle();
        }
        if (!written) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the recording has failed already
            }
            out = null;
            callback.onError();
        }
    }
}
