package com.lanvaria.gpskai.bean;

import com.lanvaria.sdk.camera.control.RecordController;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;

/**
 * The iCatch camera's recording mode as the app last read it: 0 video, 1 time-lapse video, 2
 * time-lapse stills.
 */
public class DeviceSettingInfo {
    private int recordMode;

    /** Reads the mode again from the current camera; the last one is kept while none is connected. */
    public void refresh() {
        CameraDevice camera = CameraManager.getInstance().getCurrentDevice();
        if (camera != null && camera.isConnected()) {
            RecordController record = camera.getRecordController();
            recordMode = record.isTimeLapseVideoOn() ? 1 : record.isTimeLapseStillOn() ? 2 : 0;
        }
    }

    public int getRecordMode() {
        return recordMode;
    }
}
