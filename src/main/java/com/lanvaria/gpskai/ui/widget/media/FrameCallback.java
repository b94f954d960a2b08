package com.lanvaria.gpskai.ui.widget.media;

import java.nio.IntBuffer;

/**
 * Hears of the frames an IjkVideoView shows (IjkVideoView.setFrameCallback); called on the main
 * thread.
 */
public interface FrameCallback {
    /**
     * The picture of a frame: the frame scaled to the view's surface (getSurfaceWidth() x
     * getSurfaceHeight()) with the filter, before zoom, turn and move, as the pixels
     * Bitmap.copyPixelsToBuffer gives for an ARGB_8888 bitmap of that size.
     */
    void onFrameAvailable(IntBuffer data);

    /** Playback failed, or stopped (the message then contains "stop"). */
    void onError(String error);

    /** A frame was shown; it is the current frame of the texture with this id. */
    void onTextureUpdated(int textureId);
}
