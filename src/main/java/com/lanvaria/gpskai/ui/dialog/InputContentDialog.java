/*
 * Builds an input dialog in code: a vertical column with an optional message and a first field. In
 * modes 1 and 2 it adds a second field, and in mode 1 also a send-code button. The mode and hints
 * travel in the fragment's arguments, while the texts and listeners are set on the instance before
 * it is shown and are read when the dialog is created. OK hands the first field's text and the tag
 * to OnContentListener, and both trimmed fields to InputContentListener. A cancel, by button or by
 * cancelling the dialog, reaches only OnContentListener.
 */
package com.lanvaria.gpskai.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;

/**
 * Asks for one line of text, starting from a default, or for two (mode 1: a phone number and the
 * SMS code, with a button that asks for the code; mode 2: the old and the new password). The
 * listener gets the text on OK, or hears the cancel; OnContentListener also gets the tag the
 * dialog was shown under.
 */
public class InputContentDialog extends BaseDialogFragment {
    public static final int MODE_SMS_CODE = 1;
    public static final int MODE_PASSWORD = 2;
    /**
     * Argument keys; the hints are stored as string resource ids.
     */
    private static final String KEY_MODE = "mode";
    private static final String KEY_HINT = "hint";
    private static final String KEY_HINT2 = "hint2";

    /** Hears the entered text, or that the input was cancelled. */
    public interface OnContentListener {
        void onContentConfirmed(String content, String tag);

        void onContentCancelled(String tag);
    }

    /** Hears the fields on OK (the second "" in the one-field form), the send-code button, and typing in the first field. */
    public abstract static class InputContentListener {
        public abstract void onConfirm(String content, String content2);

        public void onSubmit(String content) {
        }

        public void onContentChanged(String content) {
        }
    }

    private String defaultText;
    private String titleText;
    private String message;
    private OnContentListener listener;
    private InputContentListener inputListener;

    /** One field. */
    public InputContentDialog() {
    }

    /** Two fields, in mode MODE_SMS_CODE or MODE_PASSWORD, with these hints. */
    public InputContentDialog(int mode, int hintId, int hint2Id) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        args.putInt(KEY_HINT, hintId);
        args.putInt(KEY_HINT2, hint2Id);
        setArguments(args);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnContentListener(OnContentListener listener) {
        this.listener = listener;
    }

    /**
     * Shares its name with the other setter but sets the second kind of listener. Both listeners
     * may be set at once, and both are told on OK.
     */
    public void setOnContentListener(InputContentListener listener) {
        this.inputListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // No arguments means the one-field form. With mode 0, args is never read below, so a null
        // args never reaches args.getInt.
        int mode = args == null ? 0 : args.getInt(KEY_MODE);
        LinearLayout fields = new LinearLayout(requireContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. 40 at density 2.0; the top padding gets half of it.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        fields.setPadding(padding, padding / 2, padding, 0);
        if (message != null) {
            TextView messageView = new TextView(requireContext());
            messageView.setText(message);
            fields.addView(messageView);
        }
        EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setHint(mode == 0 ? R.string.dialog_input_content_hint : args.getInt(KEY_HINT));
        input.setText(defaultText);
        // Puts the cursor after the default text; a null default leaves the field empty, so the
        // selection is then 0.
        input.setSelection(input.getText().length());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is added after setText, so the default text is not reported; each
                // later edit of the first field is.
                if (inputListener != null) {
                    inputListener.onContentChanged(s.toString());
                }
            }
        });
        fields.addView(input);
        // Made in every mode so the OK handler can always read it. In the one-field form it is
        // never added and stays empty, giving "".
        EditText input2 = new EditText(requireContext());
        if (mode != 0) {
            input2.setSingleLine(true);
            input2.setHint(args.getInt(KEY_HINT2));
            fields.addView(input2);
        }
        if (mode == MODE_PASSWORD) {
            // In the password mode, both fields hide what is typed.
            int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            input.setInputType(password);
            input2.setInputType(password);
        } else if (mode == MODE_SMS_CODE) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input2.setInputType(InputType.TYPE_CLASS_NUMBER);
            Button send = new Button(requireContext());
            send.setText(R.string.dialog_send_code);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inputListener != null) {
                        // Asks for the code with the current trimmed phone number; the dialog
                        // stays open.
                        inputListener.onSubmit(input.getText().toString().trim());
                    }
                }
            });
            fields.addView(send);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(fields);
        if (titleText != null) {
            builder.setTitle(titleText);
        }
        return builder
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OnContentListener gets the text untrimmed, while InputContentListener gets
                    // it trimmed.
                    String content = input.getText().toString();
                    if (listener != null) {
                        listener.onContentConfirmed(content, getTag());
                    }
                    if (inputListener != null) {
                        inputListener.onConfirm(content.trim(), input2.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        // The cancel button dismisses rather than cancels the dialog, so onCancel
                        // does not report it a second time.
                        listener.onContentCancelled(getTag());
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling the dialog, as with back, does not go through the cancel button, so the
        // listener is told here as well.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onContentCancelled(getTag());
        }
    }
}
