package com.lanvaria.core.event;

import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.gpskai.util.CameraController;

/**
 * The device's intercom events. While it has a listener the hub joins the camera's realtime stream
 * and hands each audio frame the camera sends to the listener as onIntercomData; an error on the
 * stream, or the stream stopping, reaches it as onConnectionReset. One hub serves the app.
 */
public final class DeviceEventHub {
    /** getState(): not joined to the camera. */
    public static final int STATE_IDLE = 0;
    /** getState(): joined to the camera, its audio is delivered. */
    public static final int STATE_LISTENING = 1;
    /** The camera's realtime stream port. */
    private static final int PORT = 2229;
    /** The realtime stream's state code for "stopped". */
    private static final int STREAM_STOPPED = 5;

    private static DeviceEventHub instance;
    private volatile DeviceEventListener listener;
    private RealtimeStream stream;

    private final OnRealTimeListener receiver = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
            reset();
        }

        @Override
        public void onStateChanged(int state) {
            if (state == STREAM_STOPPED) reset();
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
            DeviceEventListener l = listener;
            if (l != null && data != null) l.onIntercomData(data, data.length);
        }
    };

    private DeviceEventHub() {
    }

    public static synchronized DeviceEventHub getInstance() {
        if (instance == null) instance = new DeviceEventHub();
        return instance;
    }

    public synchronized int getState() {
        return stream != null && stream.isReceiving() ? STATE_LISTENING : STATE_IDLE;
    }

    /** Sets the one listener and, for a listener, joins the camera if not joined yet. */
    public synchronized void setListener(DeviceEventListener listener) {
        this.listener = listener;
        if (listener != null && stream == null) {
            RealtimeStream s = new RealtimeStream();
            if (s.create(PORT, CameraController.getInstance().getAddress())) {
                s.registerStreamListener(receiver);
                stream = s;
            }
        }
    }

    /** Leaves the camera's stream; the listener stays set. */
    public synchronized void stop() {
        if (stream != null) {
            stream.unregisterStreamListener(receiver);
            stream.close();
            stream = null;
        }
    }

    /** Stops, drops the listener, and lets the next getInstance() make a new hub. */
    public void release() {
        stop();
        listener = null;
        synchronized (DeviceEventHub.class) {
            if (instance == this) instance = null;
        }
    }

    private void reset() {
        stop();
        DeviceEventListener l = listener;
        if (l != null) l.onConnectionReset();
    }

    /** Hears the device's intercom audio and the loss of its connection. */
    public interface DeviceEventListener {
        void onIntercomData(byte[] data, int len);

        void onConnectionReset();
    }
}
