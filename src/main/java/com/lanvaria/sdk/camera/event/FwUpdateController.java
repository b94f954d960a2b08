package com.lanvaria.sdk.camera.event;

import android.os.Handler;
import android.os.Message;

import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes the current camera's firmware-update events to a handler, as messages: event 96 (the
 * camera checks the file) as 25, 97 (wrong checksum) as 26, 98 (the update failed) as 27, 99 (the
 * update completed) as 13, 100 (the camera powers off to restart) as 14. The live view's events
 * go as the messages it handles: 36 battery level (arg1 the level) as 0, 1 capture completed as 1,
 * 82 capture started as 3, 17 card full as 4, 33 video off as 5, 34 video on as 6, 35 file added
 * as 7, 20481 connection lost as 8, 74 time-lapse stopped as 9, 81 a new file to download (obj
 * the camera's file) as 11, 14081 recording time as 12; other events are not passed on.
 */
public class FwUpdateController implements CameraDevice.EventListener {
    public static final int EVENT_FW_UPDATE_CHECK = 96;
    public static final int EVENT_FW_UPDATE_CHKSUMERR = 97;
    public static final int EVENT_FW_UPDATE_NG = 98;
    public static final int EVENT_FW_UPDATE_COMPLETED = 99;
    public static final int EVENT_FW_UPDATE_POWEROFF = 100;
    public static final int EVENT_BATTERY_LEVEL = 36, EVENT_CAPTURE_COMPLETE = 1, EVENT_CAPTURE_START = 82;
    public static final int EVENT_SDCARD_FULL = 17, EVENT_VIDEO_OFF = 33, EVENT_VIDEO_ON = 34, EVENT_FILE_ADDED = 35;
    public static final int EVENT_CONNECTION_LOST = 20481, EVENT_TIMELAPSE_STOP = 74, EVENT_FILE_DOWNLOAD = 81;
    public static final int EVENT_VIDEO_RECORDING_TIME = 14081;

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
    public void onEvent(int eventId, Object arg) {
        int what;
        switch (eventId) {
            case EVENT_FW_UPDATE_CHECK: what = 25; break;
            case EVENT_FW_UPDATE_CHKSUMERR: what = 26; break;
            case EVENT_FW_UPDATE_NG: what = 27; break;
            case EVENT_FW_UPDATE_COMPLETED: what = 13; break;
            case EVENT_FW_UPDATE_POWEROFF: what = 14; break;
            case EVENT_BATTERY_LEVEL: what = 0; break;
            case EVENT_CAPTURE_COMPLETE: what = 1; break;
            case EVENT_CAPTURE_START: what = 3; break;
            case EVENT_SDCARD_FULL: what = 4; break;
            case EVENT_VIDEO_OFF: what = 5; break;
            case EVENT_VIDEO_ON: what = 6; break;
            case EVENT_FILE_ADDED: what = 7; break;
            case EVENT_CONNECTION_LOST: what = 8; break;
            case EVENT_TIMELAPSE_STOP: what = 9; break;
            case EVENT_FILE_DOWNLOAD: what = 11; break;
            case EVENT_VIDEO_RECORDING_TIME: what = 12; break;
            default: return;
        }
        Message message = handler.obtainMessage(what, arg);
        if (arg instanceof Integer) {
            message.arg1 = (Integer) arg;
        }
        handler.sendMessage(message);
    }
}
