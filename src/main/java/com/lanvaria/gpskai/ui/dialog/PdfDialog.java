/*
 * Shows a bundled asset file as formatted text in a scrollable dialog. newInstance puts the file
 * name in the arguments, and onCreateDialog reads the whole asset as UTF-8, parses it as HTML and
 * places it in a padded TextView inside a ScrollView. A read failure is shown in place of the
 * document.
 */
package com.lanvaria.gpskai.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.ui.base.BaseDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows a document the app carries in its assets (the user agreement, the privacy policy: HTML
 * files), as text.
 */
public class PdfDialog extends BaseDialogFragment {
    private static final String KEY_FILE_NAME = "file_name";

    public static PdfDialog newInstance(String fileName) {
        PdfDialog dialog = new PdfDialog();
        Bundle args = new Bundle();
        args.putString(KEY_FILE_NAME, fileName);
        // Arguments survive the fragment being recreated, so the file name is read from them
        // rather than from a field.
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView text = new TextView(requireContext());
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(Html.fromHtml(readAsset(requireArguments().getString(KEY_FILE_NAME))));
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(text);
        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The asset's text, or the error when it cannot be read. */
    private String readAsset(String fileName) {
        try (InputStream in = requireContext().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read reports the end with -1.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after all are read, so a multi-byte character split
            // across chunks stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error becomes the dialog's text: the file name followed by the exception's
            // message.
            return fileName + ": " + e.getMessage();
        }
    }
}
