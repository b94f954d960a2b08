package com.lanvaria.gpskai.util;

/**
 * The app's prompt state. The flight protocols report flight events here by code: 4 GPS fix,
 * 5 landed, 6 first low-battery level, 7 second level, 8 takeoff, 10 leaving return-home,
 * 11 entering return-home, 13 armed, 14 landing.
 */
public final class ControlStateManager {
    private static final String TAG = "ControlState";
    private static final ControlStateManager INSTANCE = new ControlStateManager();

    private ControlStateManager() {
    }

    public static ControlStateManager getInstance() {
        return INSTANCE;
    }

    public void notifyEvent(int event) {
        Logger.debug(TAG, "flight event " + event);
    }

    /** GpsProtocol's name for notifyEvent. */
    public void trigger(int event) {
        notifyEvent(event);
    }
}
