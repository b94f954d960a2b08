package com.lanvaria.gpskai.ui.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.lanvaria.core.callback.ResultCallback;
import com.lanvaria.gpskai.R;

/**
 * Lets the user pick the video filter; the callback gets the chosen index (an Integer, 0 for none).
 */
public class FilterDialog {

    private final Activity activity;
    private final int filterIndex;
    private final ResultCallback callback;

    /** filterIndex is the filter in use, marked in the list. */
    public FilterDialog(Activity activity, int filterIndex, ResultCallback callback) {
        this.activity = activity;
        this.filterIndex = filterIndex;
        this.callback = callback;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_filter_title)
                .setSingleChoiceItems(R.array.dialog_filter_names, filterIndex, (dialog, which) -> {
                    dialog.dismiss();
                    callback.onResult(which);
                })
                .show();
    }
}
