package com.lanvaria.gpskai.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.ui.base.BaseDialogFragment;

/**
 * A notice with a title, a message and up to two buttons; a button runs its listener (with the
 * button as the view) and closes the notice. It can also show a progress bar, 0-100, once
 * setProgress is called. Made with NotifyDialogBuilder.
 */
public class NotifyDialog extends BaseDialogFragment {

    private int titleId;
    private int messageId;
    private int positiveTextId;
    private int negativeTextId;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private boolean confirmOnly;
    /** -1 until setProgress is called: no bar. */
    private int progress = -1;
    private ProgressBar progressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding / 2, padding, 0);
        showProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(progressBar);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        if (positiveListener != null || confirmOnly) {
            builder.setPositiveButton(positiveListener != null ? positiveTextId : android.R.string.ok,
                    buttonListener(positiveListener));
        }
        if (negativeListener != null && !confirmOnly) {
            builder.setNegativeButton(negativeTextId, buttonListener(negativeListener));
        }
        return builder.create();
    }

    /** Hands the pressed button to the listener; the dialog closes by itself. */
    private DialogInterface.OnClickListener buttonListener(View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }

    /** Shows the bar at this percentage. */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            showProgress();
        }
    }

    private void showProgress() {
        progressBar.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
        progressBar.setProgress(Math.max(0, progress));
    }

    /** Collects a notice's texts and buttons. */
    public static class NotifyDialogBuilder {
        private final NotifyDialog dialog = new NotifyDialog();

        /** The activity may be null: the notice is then built but the caller does not show it. */
        public NotifyDialogBuilder(Activity activity) {
        }

        public NotifyDialogBuilder setTitle(int titleId) {
            dialog.titleId = titleId;
            return this;
        }

        public NotifyDialogBuilder setMessage(int messageId) {
            dialog.messageId = messageId;
            return this;
        }

        public NotifyDialogBuilder setPositiveButton(int textId, View.OnClickListener listener) {
            dialog.positiveTextId = textId;
            dialog.positiveListener = listener;
            return this;
        }

        public NotifyDialogBuilder setNegativeButton(int textId, View.OnClickListener listener) {
            dialog.negativeTextId = textId;
            dialog.negativeListener = listener;
            return this;
        }

        public NotifyDialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** Only one button, OK unless a positive button is given. */
        public NotifyDialogBuilder setConfirmOnly(boolean confirmOnly) {
            dialog.confirmOnly = confirmOnly;
            return this;
        }

        public NotifyDialog build() {
            return dialog;
        }
    }
}
