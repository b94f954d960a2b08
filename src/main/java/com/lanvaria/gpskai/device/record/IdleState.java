package com.lanvaria.gpskai.device.record;

import android.content.Context;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.Logger;

/**
 * The camera is not recording. A record request asks it to start; once the request is sent the
 * state is recording (a failure the camera reports later puts it back here).
 */
public final class IdleState implements DeviceRecordState {
    private static final String TAG = "DeviceRecording";

    @Override
    public void startRecording(Context context) {
        CameraController.getInstance().tryToRecordVideo(true, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code == 1) {
                    DeviceRecording.INSTANCE.setState(new RecordingState());
                } else {
                    Logger.e(TAG, "start recording not sent: " + code);
                }
            }
        });
    }

    @Override
    public void recordOneFile(Context context) {
        // Only a running loop recording has a file to keep.
        Logger.w(TAG, "recordOneFile: the camera is not recording");
    }
}
