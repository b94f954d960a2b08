package com.lanvaria.gpskai.util;

import android.media.ToneGenerator;

/**
 * The app's prompt state. The flight protocols report flight events here by code: 4 GPS fix,
 * 5 landed, 6 first low-battery level, 7 second level, 8 takeoff, 10 leaving return-home,
 * 11 entering return-home, 13 armed, 14 landing.
 */
public final class ControlStateManager {
    private static final String TAG = "ControlState";
    private static final ControlStateManager INSTANCE = new ControlStateManager();

    /** Whether the drone answers on the flight link: MainActivity sets it at each reply and clears it on a receive timeout. */
    private volatile boolean connected;

    private ControlStateManager() {
    }

    public static ControlStateManager getInstance() {
        return INSTANCE;
    }

    public void notifyEvent(int event) {
        Logger.debug(TAG, "flight event " + event);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** GpsProtocol's name for notifyEvent. */
    public void trigger(int event) {
        notifyEvent(event);
    }

    /** The screen's prompt: plays the sound of the code (2 a control was touched, 12 follow mode). */
    public void setState(int state) {
        SoundPlayer.getInstance().play(state);
    }

    /** Stops the prompt now playing. */
    public void reset() {
        SoundPlayer.getInstance().stop();
    }

    /** The prompts' loudness, as the voice setting gives it: 0 silent, 1 low, 2 middle, 3 full. */
    public void setVoiceMode(int mode) {
        SoundPlayer.getInstance().setVolume(mode * ToneGenerator.MAX_VOLUME / 3);
    }
}
