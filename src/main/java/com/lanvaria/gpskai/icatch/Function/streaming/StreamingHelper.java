package com.lanvaria.gpskai.icatch.Function.streaming;

import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;
import com.lanvaria.core.camera.control.StreamInfo;
import com.lanvaria.gpskai.icatch.data.type.Tristate;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.sdk.camera.control.ConnectionController;

/**
 * Runs the camera's preview stream for the screen: each frame goes to the display view, and the
 * stream's size is kept (the camera's format when it tells one, else the size asked for).
 */
public class StreamingHelper {
    private final ConnectionController connection;
    private volatile GestureListenerView displayView;
    private volatile boolean streaming;
    private int videoWidth, videoHeight;
    /** The size of the surface the stream is shown on; 0 while there is none. */
    private int surfaceWidth, surfaceHeight;

    public StreamingHelper(ConnectionController connection) {
        this.connection = connection;
    }

    public void setDisplayView(GestureListenerView view) {
        displayView = view;
    }

    public synchronized void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public synchronized void releaseSurface() {
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    public synchronized Tristate startStream(ICatchStreamParam param, boolean enableAudio) {
        connection.setFrameListener(jpeg -> {
            GestureListenerView view = displayView;
            if (view != null) {
                view.process(jpeg);
            }
        });
        Tristate result = connection.start(param);
        streaming = result == Tristate.NORMAL;
        if (streaming) {
            ICatchVideoFormat format = connection.getVideoFormat();
            videoWidth = format != null ? format.getVideoW() : param.getWidth();
            videoHeight = format != null ? format.getVideoH() : param.getHeight();
        }
        return result;
    }

    public synchronized void stopStream() {
        connection.stop();
        connection.setFrameListener(null);
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public synchronized int getVideoWidth() {
        return videoWidth;
    }

    public synchronized int getVideoHeight() {
        return videoHeight;
    }

    /** What the running stream carries, or null while none runs. */
    public StreamInfo getStreamInfo() {
        return streaming ? new StreamInfo(connection.getVideoFormat()) : null;
    }
}
