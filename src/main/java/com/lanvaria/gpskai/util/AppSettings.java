package com.lanvaria.gpskai.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences; reached through MainApplication.getSettings().
 */
public class AppSettings {
    /** The JieLi camera's address; the code's device address is the default. */
    public static final String CAMERA_ADDRESS = "camera_address";
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The stored settings, read by StreamFormatHelper for recording. */
    public SharedPreferences getConfig() {
        return preferences;
    }

    public String getCameraAddress() {
        return preferences.getString(CAMERA_ADDRESS, "192.168.28.1");
    }
}
