/*
 * Stand-in for the JieLi DV SDK's realtime stream listener: hears the camera's video and audio
 * frames, its state and its errors.
 */
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    void onError(int code, String message);

    void onStateChanged(int state);

    void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts);

    void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts);
}
