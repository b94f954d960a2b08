package com.lanvaria.core.capture;

import android.graphics.Bitmap;

/**
 * Hears a photo capture: the picture taken from the stream, or that it failed.
 */
public interface CaptureCallback {
    void onCaptured(Bitmap bitmap);

    void onFailed();
}
