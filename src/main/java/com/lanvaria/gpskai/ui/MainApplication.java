package com.lanvaria.gpskai.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvaria.gpskai.bean.DeviceConfig;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.bean.DeviceSettingInfo;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.util.AppSettings;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FlightLog;
import com.lanvaria.gpskai.util.SoundPlayer;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TelemetryRecorder;

import java.io.File;
import java.util.Map;

/**
 * The application: set up before any activity starts, reachable from everywhere through getInstance().
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private AppSettings settings;

    /** The GPS module's hardware (type) and software versions, as its version reply gives them; type -1 until then. */
    public int hwVersion = -1, swVersion;

    /** The screen's size in pixels. */
    public static float screenWidth, screenHeight;
    /** The product line and its controller's style (skin), which choose the live view's controls. */
    public static int workMode, productType, controllerStyle;
    public static boolean offlineMapEnabled, showCtrlButton, useSurfaceRecord, voiceModeFlag;
    /** Whether the app offers sign-in (the Bmob account) in the personal centre. */
    public static boolean loginEnabled = true;
    /** The map style: true the default map, false the other one. */
    public static boolean useDefaultMap = true;

    // The connected device's state, as the camera and the drone report it.
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final DeviceConfig deviceConfig = new DeviceConfig();
    private final VideoSettings deviceSettings = new VideoSettings();
    private final DeviceSettingInfo deviceSettingInfo = new DeviceSettingInfo();
    public final FlightLog flightLog = new FlightLog();
    public final TelemetryRecorder telemetryRecorder = new TelemetryRecorder(flightLog);
    /** The realtime stream's protocol and the link to the camera (1: through its command client). */
    public int protocol, connectType, linkMode, streamMode, mode, deviceType, flightMode, rssi;
    public boolean gpsDevice, supportsGpsLock, sdCardInserted, debugMode;
    // The live view's layout choices.
    public int aspectRatioMode, orientationMode, uiMode, uiStyle;
    public boolean orientationLocked, titleLocked;
    /** Which camera the app drives: 1 the iCatch camera (through CameraManager), otherwise the JieLi one. */
    public int cameraMode;
    /** Whether the iCatch camera's image stabilisation is on, as the camera last reported it. */
    public boolean eisEnabled;
    /** The version of the camera firmware the app carries (R.raw.sphost); "" until it is read. */
    public String sphostVersion = "";
    /** Whether a newer firmware than the device's is known for the WiFi camera and for the GPS module. */
    public boolean wifiUpdateAvailable, gpsUpdateAvailable;
    public int photoWidth = 1280, photoHeight = 720, videoWidth = 1280, videoHeight = 720;
    public int videoWidthSave = 1280, videoHeightSave = 720, frontWidth = 1280, frontHeight = 720;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        new File(StoragePaths.recordDir).mkdirs();
        new File(StoragePaths.photoDir).mkdirs();
        new File(StoragePaths.mediaDir).mkdirs();
        new File(StoragePaths.panoDir).mkdirs();
        new File(StoragePaths.videoDir).mkdirs();
        // The choices the settings screen saves, read back at start.
        SharedPreferences prefs = getPreferences();
        orientationMode = prefs.getInt("portrait_code", 0);
        useDefaultMap = prefs.getInt("map_code", 0) == 0;
        SoundPlayer.getInstance().setEnabled(prefs.getBoolean("sound_code", true));
        String language = prefs.getString("language_code", "-1");
        if (!"-1".equals(language)) {
            AppUtil.applyLanguage(this, language);
        }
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

    /** The camera's address: the JieLi camera's, or the iCatch camera's when cameraMode is 1. */
    public String getCameraAddress() {
        return getPreferences().getString(KEY_CAMERA_ADDRESS, "192.168.28.1");
    }

    public static final String KEY_RELAY_PORT = "relay_port";

    /** The local port (on 127.0.0.1) of the relay that hands the camera's live stream to the player. */
    public int getRelayPort() {
        return getPreferences().getInt(KEY_RELAY_PORT, 6789);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * Fills DeviceInfo and DeviceConfig from the description the chosen camera gives of itself: texts,
     * "1" for a capability it has; what it leaves out is taken as absent (frame rates 30).
     */
    public void setDeviceDescription(Map<String, String> description) {
        deviceInfo.setDeviceType(description.getOrDefault("type", ""));
        deviceInfo.setVersion(description.getOrDefault("version", ""));
        deviceInfo.setModel(description.getOrDefault("model", ""));
        deviceInfo.setPhotoCapability(description.getOrDefault("photo", "0"));
        deviceInfo.setVideoCapability(description.getOrDefault("video", "0"));
        deviceInfo.setEis("1".equals(description.get("eis")));
        deviceInfo.setObstacleAvoidance("1".equals(description.get("obstacle_avoidance")));
        deviceInfo.setGesture("1".equals(description.get("gesture")));
        deviceInfo.setLocalGesture("1".equals(description.get("local_gesture")));
        deviceInfo.setPalmControl("1".equals(description.get("palm_control")));
        deviceInfo.setVideoFollow("1".equals(description.get("video_follow")));
        deviceConfig.setRearCamera("1".equals(description.get("rear_camera")));
        deviceConfig.setFrontFps(Integer.parseInt(description.getOrDefault("front_fps", "30")));
        deviceConfig.setRearFps(Integer.parseInt(description.getOrDefault("rear_fps", "30")));
    }

    public VideoSettings getDeviceSettings() {
        return deviceSettings;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return deviceSettingInfo;
    }

    public int getConnectType() {
        return connectType;
    }

    /** Whether the camera reports a card in its slot. */
    public boolean isCardInserted() {
        return sdCardInserted;
    }

    /** Stick mode 2 (throttle on the left stick), as the settings page saves it. */
    public boolean isMode2() {
        return getPreferences().getInt("rocker_mode_code", 0) == 2;
    }

    /** In stick mode 2 the first trim control drives the second trim channel (and the second the first). */
    public boolean isSecondTrim() {
        return isMode2();
    }

    public boolean isRightHandMode() {
        return getPreferences().getInt("rocker_code", 0) == 1;
    }

    public boolean isTrimSaveEnabled() {
        return getPreferences().getBoolean("trim_save", true);
    }

    public boolean isAutoRecordEnabled() {
        return getPreferences().getBoolean("auto_record", false);
    }

    public boolean isPcmEnabled() {
        return getPreferences().getBoolean("pcm", false);
    }

    /** Tells the app's screens that the device's settings have been applied. */
    public void onSettingsApplied() {
        sendBroadcast(new Intent("com.lanvaria_device_settings_applied").setPackage(getPackageName()));
    }
}
