package com.lanvaria.sdk.camera.device;

import com.icatchtek.control.customer.ICatchCameraSession;

/**
 * Knows the iCatch camera the app is connected to, if any.
 */
public final class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();
    private CameraDevice currentDevice;

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    /** The camera connected last, or null before any. */
    public synchronized CameraDevice getCurrentDevice() {
        return currentDevice;
    }

    /** Connects the WiFi camera at the address and makes it the current one (none when it does not answer). */
    public synchronized CameraDevice connect(String address) {
        ICatchCameraSession session = ICatchCameraSession.connect(address);
        currentDevice = session == null ? null : new CameraDevice(session, CameraType.WIFI);
        return currentDevice;
    }

    /** Set by the code that connects a camera (null when it is gone). */
    public synchronized void setCurrentDevice(CameraDevice device) {
        currentDevice = device;
    }
}
