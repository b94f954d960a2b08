package com.lanvaria.gpskai.ui;

import android.app.Application;

/**
 * The application: set up before any activity starts, reachable from everywhere through getInstance().
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    /** The GPS module's hardware and software versions, as its version reply gives them. */
    public int hwVersion, swVersion;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
