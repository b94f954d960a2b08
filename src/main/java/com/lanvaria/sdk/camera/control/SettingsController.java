/*
 * Keeps the camera's SDK session for settings work; the class has nothing but its constructor.
 */
package com.lanvaria.sdk.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;

/**
 * The camera's settings, through its session.
 */
public class SettingsController {
    private final ICatchCameraSession session;

    public SettingsController(ICatchCameraSession session) {
        this.session = session;
    }
}
