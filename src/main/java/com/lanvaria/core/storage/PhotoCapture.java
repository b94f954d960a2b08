package com.lanvaria.core.storage;

import android.graphics.Bitmap;

import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.Stream;
import com.lanvaria.core.capture.CaptureCallback;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes one photo from the stream: after start(), the next video frame its stream listener hears
 * becomes a picture file under StoragePaths.photoDir, and the callback hears the picture on the
 * main thread. start() may follow release() for the next photo.
 */
public abstract class PhotoCapture {
    protected final String TAG = getClass().getSimpleName();
    protected final Stream stream;
    private final AtomicBoolean armed = new AtomicBoolean();
    private CaptureCallback captureCallback;
    private boolean previewMode;
    private String filePath;

    private final OnRealTimeListener streamListener = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
            if (armed.compareAndSet(true, false)) {
                capture(data);
            }
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
        }
    };

    PhotoCapture(Stream stream) {
        this.stream = stream;
    }

    public OnRealTimeListener getStreamListener() {
        return streamListener;
    }

    public void setOnCaptureListener(CaptureCallback callback) {
        captureCallback = callback;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void start() {
        filePath = StoragePaths.photoDir + File.separator + AppUtil.createPhotoName();
        armed.set(true);
    }

    public void release() {
        armed.set(false);
    }

    /** Turns the frame into the picture file at getFilePath(), then calls notifyCaptured or notifyFailed. */
    protected abstract void capture(byte[] frame);

    protected void notifyCaptured(final Bitmap bitmap) {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                if (captureCallback != null) captureCallback.onCaptured(bitmap);
            }
        });
    }

    protected void notifyFailed() {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                if (captureCallback != null) captureCallback.onFailed();
            }
        });
    }
}
