package com.lanvaria.common.dialog;

/**
 * Hears the answer to a "stop the recording?" dialog: confirm or cancel.
 */
public interface StopRecordingCallback {
    void onConfirm();

    void onCancel();
}
