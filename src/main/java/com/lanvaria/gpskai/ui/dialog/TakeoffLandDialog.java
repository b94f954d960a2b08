package com.lanvaria.gpskai.ui.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.lanvaria.common.dialog.StopRecordingCallback;

/**
 * Asks before taking off or landing: the action's icon and title, the question and what will
 * happen. OK confirms; Cancel, back or a tap outside cancel.
 */
public class TakeoffLandDialog extends AlertDialog {

    public TakeoffLandDialog(Activity activity, StopRecordingCallback callback) {
        super(activity);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> callback.onConfirm());
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> callback.onCancel());
        setOnCancelListener(dialog -> callback.onCancel());
    }

    /** Sets the title, the question, the detail shown under it and the action's icon. */
    public void setContent(int title, int message, int detail, int icon) {
        setTitle(title);
        setMessage(getContext().getString(message) + "\n\n" + getContext().getString(detail));
        setIcon(icon);
    }
}
