package com.lanvaria.gpskai.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its SharedPreferences; reached through MainApplication.getSettings().
 */
public class AppSettings {
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored settings, read by StreamFormatHelper for recording. */
    public SharedPreferences getConfig() {
        return preferences;
    }

    /** Whether hand gestures control the camera. */
    public boolean isGestureEnabled() {
        return preferences.getBoolean("gesture_enabled", false);
    }
}
