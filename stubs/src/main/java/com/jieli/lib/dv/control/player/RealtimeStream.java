/*
 * Stand-in for the JieLi DV SDK's realtime stream client: create(port, address) joins the
 * in-process stand-in camera at that address, and every frame the camera sends reaches the
 * registered listeners, on the camera's sending thread.
 */
package com.jieli.lib.dv.control.player;

import com.jieli.camera.StandInCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealtimeStream extends Stream {
    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private StandInCamera camera;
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
            for (OnRealTimeListener l : listeners) l.onVideo(streamType, chn, data, timestamp, pts);
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
            for (OnRealTimeListener l : listeners) l.onAudio(streamType, chn, data, timestamp, pts);
        }
    };

    public boolean create(int port, String address) {
        camera = StandInCamera.at(address);
        if (camera == null) {
            return false;
        }
        camera.connect(receiver);
        return true;
    }

    public boolean isReceiving() {
        return camera != null;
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
    }
}
