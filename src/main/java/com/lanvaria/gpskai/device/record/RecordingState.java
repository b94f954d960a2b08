/*
 * Handles record requests while the camera records: a start request sends the stop command, and
 * recordOneFile asks the camera to save its current loop file. Both report through a SendResponse
 * code, where 1 means sent.
 */
package com.lanvaria.gpskai.device.record;

import android.content.Context;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.Logger;

/**
 * The camera is recording. A second record request stops it (the request toggles); recordOneFile
 * asks the camera to keep the current loop-recording file.
 */
final class RecordingState implements DeviceRecordState {
    private static final String TAG = "DeviceRecording";

    @Override
    public void startRecording(Context context) {
        CameraController.getInstance().tryToRecordVideo(false, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // Only a sent stop returns to IdleState. On any other code the state stays
                // recording, so the next request tries to stop again.
                if (code == 1) {
                    DeviceRecording.INSTANCE.setState(new IdleState());
                } else {
                    Logger.e(TAG, "stop recording not sent: " + code);
                }
            }
        });
    }

    @Override
    public void recordOneFile(Context context) {
        CameraController.getInstance().tryToSaveCycleVideo(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // The state is left unchanged, since saving a file keeps the recording running.
                if (code != 1) Logger.e(TAG, "save file not sent: " + code);
            }
        });
    }
}
