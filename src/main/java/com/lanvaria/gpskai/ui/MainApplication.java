package com.lanvaria.gpskai.ui;

import android.app.Application;

import com.lanvaria.gpskai.util.AppSettings;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.File;

/**
 * The application: set up before any activity starts, reachable from everywhere through getInstance().
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private AppSettings settings;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        new File(StoragePaths.recordDir).mkdirs();
        new File(StoragePaths.photoDir).mkdirs();
    }

    public AppSettings getSettings() {
        return settings;
    }
}
