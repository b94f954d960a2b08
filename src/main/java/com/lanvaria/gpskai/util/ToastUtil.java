/*
 * Each public show call ends in the private show(text, duration), which passes the toast to
 * ThreadUtil.runOnUiThread so any thread can call it.
 */
package com.lanvaria.gpskai.util;

import android.widget.Toast;

import com.lanvaria.gpskai.ui.MainApplication;

/**
 * Shows short messages to the user, from any thread.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        // The resource is resolved on the caller's thread, before the work is posted.
        show(MainApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final String text, final int duration) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance(), text, duration).show();
            }
        });
    }
}
