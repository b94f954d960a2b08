/*
 * Passes tagged messages to Android's Log, each method at one fixed priority; some names share a
 * priority, as i and info, or e and error.
 */
package com.lanvaria.gpskai.util;

import android.util.Log;

/**
 * The app's log: every call takes a tag and a message.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Verbose, the lowest of Log's priorities.
     */
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
