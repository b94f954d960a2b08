package com.lanvaria.gpskai.device.record;

import android.content.Context;

/**
 * The camera's own recording (on its card), as one enum instance: every request goes to the
 * current state, so its effect depends on whether the camera records. Parallel to LocalRecording,
 * which records on the phone.
 */
public enum DeviceRecording {

    INSTANCE;

    private volatile DeviceRecordState state = new IdleState();

    /** Starts the camera's recording, or stops it while it runs. */
    public void startRecording(Context context) {
        state.startRecording(context);
    }

    /** Has the camera keep the file it is recording. */
    public void recordOneFile(Context context) {
        state.recordOneFile(context);
    }

    public boolean isRecording() {
        return !(state instanceof IdleState);
    }

    /** The state must not be null. */
    public void setState(DeviceRecordState state) {
        this.state = state;
    }
}
