package com.lanvaria.sdk.camera.device;

import com.lanvaria.sdk.camera.control.FileControl;
import com.lanvaria.sdk.camera.control.InfoControl;
import com.lanvaria.sdk.camera.control.PropertyControl;

/**
 * A connected iCatch camera, as the app drives it: its properties, its files and its information,
 * and the events it sends (by event id).
 */
public interface CameraDevice {

    /** Hears one of the camera's events. */
    interface EventListener {
        void onEvent(int eventId);
    }

    boolean isConnected();

    /** Prepares the controls; called once the camera is connected, before they are used. */
    void init();

    PropertyControl getPropertyControl();

    FileControl getFileControl();

    InfoControl getInfoControl();

    void addEventListener(int eventId, EventListener listener);

    void removeEventListener(int eventId, EventListener listener);
}
