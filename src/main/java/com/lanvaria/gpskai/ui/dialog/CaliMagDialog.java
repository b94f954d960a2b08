/*
 * Shows the compass calibration dialog, whose step text, progress bar and attitude line follow
 * values pushed in by setProgress and updateAngles. Those values are kept in fields, so they may
 * arrive before the dialog's views exist. onCreateDialog then shows whatever was last stored, and
 * later calls redraw at once.
 */
package com.lanvaria.gpskai.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;

/**
 * Guides the compass calibration: what to do at the step the drone reports, how far it has got,
 * and the drone's attitude.
 */
public class CaliMagDialog extends BaseDialogFragment {

    private TextView stepText;
    private ProgressBar progressBar;
    private TextView anglesText;
    /**
     * Stays 0 until setProgress is called, which shows the general calibration text.
     */
    private int step;
    private float yaw;
    private float roll;
    private float pitch;

    public static CaliMagDialog newInstance() {
        return new CaliMagDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_cali_mag, null);
        stepText = view.findViewById(R.id.cali_mag_step);
        progressBar = view.findViewById(R.id.cali_mag_progress);
        anglesText = view.findViewById(R.id.cali_mag_angles);
        // Draws any step and angles received before the views existed.
        showStep();
        showAngles();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_cali_mag_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The drone's calibration step: 1 turn it held level, 2 turn it nose down, 3 done. */
    public void setProgress(int step) {
        this.step = step;
        // The views are made in onCreateDialog; before that the step is only stored, and it is
        // shown once they exist.
        if (stepText != null) {
            showStep();
        }
    }

    public void updateAngles(float yaw, float roll, float pitch) {
        this.yaw = yaw;
        this.roll = roll;
        this.pitch = pitch;
        if (anglesText != null) {
            showAngles();
        }
    }

    private void showStep() {
        int text;
        switch (step) {
            case 1:
                text = R.string.gps_cali_compass_x;
                break;
            case 2:
                text = R.string.gps_cali_compass_y;
                break;
            case 3:
                text = R.string.gps_cali_compass_s;
                break;
            default:
                text = R.string.gps_cali_compass;
                break;
        }
        stepText.setText(text);
        // The bar shows the step number itself; for example, step 2 sets progress 2.
        progressBar.setProgress(step);
    }

    private void showAngles() {
        // Fills the three angles into the format string's arguments, in yaw, roll, pitch order.
        anglesText.setText(getString(R.string.dialog_cali_mag_angles, yaw, roll, pitch));
    }
}
