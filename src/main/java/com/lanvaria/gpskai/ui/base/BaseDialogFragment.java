package com.lanvaria.gpskai.ui.base;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialog fragments: knows whether it is on screen, from the moment show is called
 * until it is dismissed.
 */
public class BaseDialogFragment extends DialogFragment {

    private boolean dialogShowing;

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        dialogShowing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        dialogShowing = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dialogShowing = false;
        super.onDismiss(dialog);
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }
}
