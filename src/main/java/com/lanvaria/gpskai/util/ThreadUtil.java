package com.lanvaria.gpskai.util;

import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /** Runs the work now when called on the main thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HandlerUtils.post(runnable);
        }
    }
}
