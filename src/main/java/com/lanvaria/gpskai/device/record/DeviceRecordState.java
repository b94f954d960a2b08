package com.lanvaria.gpskai.device.record;

import android.content.Context;

/**
 * What a record request does to the camera's own recording (on its card), by whether it runs.
 */
public interface DeviceRecordState {
    void startRecording(Context context);

    void recordOneFile(Context context);
}
