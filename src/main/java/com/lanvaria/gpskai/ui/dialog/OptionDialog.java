package com.lanvaria.gpskai.ui.dialog;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Offers a few options as a grid of radio buttons, the selected one checked. Picking one closes the
 * dialog, makes it the selected one and tells the listener.
 */
public class OptionDialog {

    /** Hears the option picked, and the one that was selected before (-1 for none). */
    public interface OnOptionSelectedListener {
        void onSelected(int index, int previousIndex);
    }

    private final Activity activity;
    private final OnOptionSelectedListener listener;
    private int selectedIndex;

    public OptionDialog(Activity activity, OnOptionSelectedListener listener, int selectedIndex) {
        this.activity = activity;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    /** The option shown checked; -1 for none. */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /** Shows the options in rows of the given number of columns. */
    public void showOptions(int columns, String... options) {
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(grid).create();
        LinearLayout row = null;
        for (int i = 0; i < options.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            RadioButton button = new RadioButton(activity);
            button.setText(options[i]);
            button.setChecked(i == selectedIndex);
            int index = i;
            button.setOnClickListener(v -> {
                int previous = selectedIndex;
                selectedIndex = index;
                dialog.dismiss();
                listener.onSelected(index, previous);
            });
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.show();
    }
}
