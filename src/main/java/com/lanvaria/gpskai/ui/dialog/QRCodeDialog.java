/*
 * Builds a dialog whose image is a WiFi-join QR code for the SSID and password passed to
 * newInstance, and can store that pair before showing it. newInstance packs the values into the
 * fragment arguments. onCreateDialog reads them back, writes the settings if asked, turns the
 * wifiText string into a 480-pixel bitmap through encode, and wires both buttons to complete.
 * complete hands the choice to the listener, if one was set.
 */
package com.lanvaria.gpskai.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.common.listener.CompletedListener;

import java.util.Collections;

/**
 * Shows the phone's hotspot (SSID and password) as a QR code for the camera to scan, so that it
 * joins the hotspot (STA mode). The code is the usual WiFi one, WIFI:S:ssid;T:WPA;P:password;;
 * (T:nopass without a password). "Next" reports true, "Cancel" false; with save set, the pair is
 * kept in the settings (sta_ssid, sta_pwd).
 */
public class QRCodeDialog extends BaseDialogFragment {
    public static final String KEY_STA_SSID = "sta_ssid";
    public static final String KEY_STA_PWD = "sta_pwd";
    /**
     * Width and height in pixels of both the requested matrix and the bitmap, so each matrix entry
     * becomes exactly one pixel.
     */
    private static final int SIZE = 480;

    /**
     * Kept only in this field and not in the arguments, so it must be set on each instance; while
     * it is null the buttons just close the dialog.
     */
    private CompletedListener<Boolean> completedListener;

    /**
     * The values travel in the arguments rather than in fields, because onCreateDialog reads them
     * back with requireArguments.
     */
    public static QRCodeDialog newInstance(String ssid, String pwd, boolean save) {
        QRCodeDialog dialog = new QRCodeDialog();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("pwd", pwd);
        args.putBoolean("save", save);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnCompletedListener(CompletedListener<Boolean> listener) {
        completedListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String ssid = requireArguments().getString("ssid");
        String pwd = requireArguments().getString("pwd");
        // Saving happens each time the dialog is built, before either button is pressed, so
        // pressing Cancel does not undo it.
        if (requireArguments().getBoolean("save")) {
            PrefsUtil.putString(requireContext(), KEY_STA_SSID, ssid);
            PrefsUtil.putString(requireContext(), KEY_STA_PWD, pwd);
        }
        View view = View.inflate(requireContext(), R.layout.dialog_qr_code, null);
        ((ImageView) view.findViewById(R.id.qr_code_image)).setImageBitmap(encode(wifiText(ssid, pwd)));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qr_code_title)
                .setView(view)
                .setPositiveButton(R.string.qr_code_next, (d, which) -> complete(true))
                .setNegativeButton(R.string.dialog_exit, (d, which) -> complete(false))
                .create();
    }

    private void complete(boolean result) {
        if (completedListener != null) {
            completedListener.onCompleted(result);
        }
    }

    private static String wifiText(String ssid, String pwd) {
        String text = "WIFI:S:" + escape(ssid) + ";";
        // An empty password picks the open-network form: with ssid Home, pwd "" gives
        // WIFI:S:Home;T:nopass;; and pwd abc gives WIFI:S:Home;T:WPA;P:abc;;. pwd must not be
        // null, since isEmpty is called on it.
        text += pwd.isEmpty() ? "T:nopass;" : "T:WPA;P:" + escape(pwd) + ";";
        return text + ";";
    }

    /** The characters the WiFi code gives a meaning to are preceded by a backslash. */
    private static String escape(String value) {
        // The character class matches a backslash, semicolon, comma, colon or double quote, and
        // the replacement writes a backslash before the match, so a;b becomes a\;b and a\b becomes
        // a\\b.
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    /**
     * Asks ZXing for a SIZE by SIZE matrix with UTF-8 declared, so non-ASCII names are encoded as
     * UTF-8, then copies the matrix into an ARGB bitmap.
     */
    private static Bitmap encode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Pixel (x, y) sits at index y * SIZE + x, which matches the stride SIZE
                    // passed to setPixels; set modules become black and the rest white.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            return bitmap;
        } catch (WriterException e) {
            // Wrapping the exception in an unchecked one lets onCreateDialog call encode without a
            // throws clause; if QRCodeWriter cannot encode the text, creating the dialog fails
            // with this exception.
            throw new IllegalArgumentException(e);
        }
    }
}
