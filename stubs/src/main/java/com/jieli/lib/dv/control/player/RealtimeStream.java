/*
 * Stand-in for the JieLi DV SDK's realtime stream client: create(port, address) joins the
 * in-process stand-in camera at that address, create(port) the one camera that runs (a stream
 * bound by port alone takes what is sent to it), and every frame the camera sends reaches the
 * registered listeners, on the camera's sending thread. The stream is receiving once the camera's
 * first frame has come (until it is closed). Frames carry the camera's timestamp when
 * useDeviceTimestamp(true) was set, otherwise the time they arrived. The socket and format
 * settings of the real client (timeout, configure, resolution, frame and sample rate) have no
 * effect on the in-process link.
 */
package com.jieli.lib.dv.control.player;

import com.jieli.camera.StandInCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealtimeStream extends Stream {
    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private StandInCamera camera;
    private volatile boolean deviceTimestamp;
    private volatile boolean receiving;
    private final OnRealTimeListener receiver = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
            for (OnRealTimeListener l : listeners) l.onError(code, message);
        }

        @Override
        public void onStateChanged(int state) {
            for (OnRealTimeListener l : listeners) l.onStateChanged(state);
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
            receiving = true;
            long time = deviceTimestamp ? timestamp : System.currentTimeMillis();
            for (OnRealTimeListener l : listeners) l.onVideo(streamType, chn, data, time, pts);
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
            receiving = true;
            long time = deviceTimestamp ? timestamp : System.currentTimeMillis();
            for (OnRealTimeListener l : listeners) l.onAudio(streamType, chn, data, time, pts);
        }
    };

    public boolean create(int port, String address) {
        return join(StandInCamera.at(address));
    }

    public boolean create(int port) {
        return join(StandInCamera.running());
    }

    private boolean join(StandInCamera camera) {
        this.camera = camera;
        if (camera == null) {
            return false;
        }
        camera.connect(receiver);
        return true;
    }

    public void useDeviceTimestamp(boolean use) {
        deviceTimestamp = use;
    }

    public void setSoTimeout(int timeoutMs) {
    }

    /** Two receive settings of the real client (the app passes 6666 and 1234). */
    public void configure(int first, int second) {
    }

    public void setResolution(int width, int height) {
    }

    public void setFrameRate(int fps) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public boolean isReceiving() {
        return camera != null && receiving;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
        if (camera != null) {
            camera.disconnect(receiver);
            camera = null;
        }
        receiving = false;
    }
}
