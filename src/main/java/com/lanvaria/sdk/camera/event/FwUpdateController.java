package com.lanvaria.sdk.camera.event;

import android.os.Handler;

import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes the current camera's firmware-update events to a handler, as messages: event 96 (the
 * camera checks the file) as 25, 97 (wrong checksum) as 26, 98 (the update failed) as 27, 99 (the
 * update completed) as 13, 100 (the camera powers off to restart) as 14.
 */
public class FwUpdateController implements CameraDevice.EventListener {
    public static final int EVENT_FW_UPDATE_CHECK = 96;
    public static final int EVENT_FW_UPDATE_CHKSUMERR = 97;
    public static final int EVENT_FW_UPDATE_NG = 98;
    public static final int EVENT_FW_UPDATE_COMPLETED = 99;
    public static final int EVENT_FW_UPDATE_POWEROFF = 100;

    private final Handler handler;
    /** The ids passed on, and the camera they are registered with. */
    private final Set<Integer> events = new HashSet<>();
    private CameraDevice device;

    public FwUpdateController(Handler handler) {
        this.handler = handler;
    }

    /** Starts passing the event of this id from the current camera; nothing when there is none. */
    public synchronized void addEventListener(int eventId) {
        CameraDevice current = CameraManager.getInstance().getCurrentDevice();
        if (current == null) {
            return;
        }
        if (current != device) {
            for (int id : events) {
                device.removeEventListener(id, this);
            }
            events.clear();
            device = current;
        }
        if (events.add(eventId)) {
            device.addEventListener(eventId, this);
        }
    }

    public synchronized void removeEventListener(int eventId) {
        if (events.remove(eventId)) {
            device.removeEventListener(eventId, this);
        }
    }

    @Override
    public void onEvent(int eventId) {
        int what;
        switch (eventId) {
            case EVENT_FW_UPDATE_CHECK: what = 25; break;
            case EVENT_FW_UPDATE_CHKSUMERR: what = 26; break;
            case EVENT_FW_UPDATE_NG: what = 27; break;
            case EVENT_FW_UPDATE_COMPLETED: what = 13; break;
            case EVENT_FW_UPDATE_POWEROFF: what = 14; break;
            default: return;
        }
        handler.sendEmptyMessage(what);
    }
}
