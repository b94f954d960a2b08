package com.lanvaria.gpskai.ui;

import android.app.Application;
import android.content.SharedPreferences;

import com.lanvaria.gpskai.util.AppSettings;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.File;

/**
 * The application: set up before any activity starts, reachable from everywhere through getInstance().
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private AppSettings settings;

    /** The GPS module's hardware and software versions, as its version reply gives them. */
    public int hwVersion, swVersion;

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

    // Device addresses are settings of the app's SharedPreferences; the defaults are the devices' own.
    public static final String KEY_DRONE_ADDRESS = "drone_address";
    public static final String KEY_DRONE_PORT = "drone_port";
    public static final String KEY_STREAM_ADDRESS = "stream_address";
    public static final String KEY_STREAM_PORT = "stream_port";
    public static final String KEY_CAMERA_ADDRESS = "camera_address";

    public SharedPreferences getPreferences() {
        return settings.getConfig();
    }

    public String getDroneAddress() {
        return getPreferences().getString(KEY_DRONE_ADDRESS, "192.168.80.1");
    }

    public int getDronePort() {
        return getPreferences().getInt(KEY_DRONE_PORT, 3456);
    }

    public String getStreamAddress() {
        return getPreferences().getString(KEY_STREAM_ADDRESS, "192.168.28.1");
    }

    public int getStreamPort() {
        return getPreferences().getInt(KEY_STREAM_PORT, 7070);
    }

    /** The JieLi camera's address. */
    public String getCameraAddress() {
        return getPreferences().getString(KEY_CAMERA_ADDRESS, "192.168.28.1");
    }
}
