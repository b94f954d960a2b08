package com.lanvaria.gpskai.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers for the app's files, touches and the camera's live-stream resolution.
 * <p>
 * Resolution levels: 0 VGA 640x480, 1 HD 1280x720, 2 FHD 1920x1080. The JieLi live stream offers
 * all three from the front camera and VGA from the rear one; the RTSP stream offers HD and FHD,
 * at rtsp://&lt;camera address&gt;:554/live_&lt;vga|hd|fhd&gt;. The chosen levels are settings.
 */
public final class AppUtil {
    private static final int[][] RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}};
    private static final String[] LABELS = {"VGA", "HD", "FHD"};
    private static final int[] ICONS = {R.mipmap.ic_resolution_vga, R.mipmap.ic_resolution_hd,
            R.mipmap.ic_resolution_fhd};
    private static final int[] STREAM_LEVELS = {0, 1, 2};
    private static final int[] REAR_STREAM_LEVELS = {0};
    private static final int[] RTSP_LEVELS = {1, 2};
    private static final String KEY_RESOLUTION_LEVEL = "resolution_level";
    private static final String KEY_RTSP_RESOLUTION_LEVEL = "rtsp_resolution_level";

    private static long lastClickTime;
    private static boolean clicked;

    private AppUtil() {
    }

    /** Free bytes on the storage that holds StoragePaths.recordDir. */
    public static long getAvailableSpace() {
        return new StatFs(StoragePaths.recordDir).getAvailableBytes();
    }

    /** A new video file name (no folder) for the camera index, ending in ext. */
    public static String getVideoName(int index, String ext) {
        return "VID_" + now() + "_" + index + ext;
    }

    /** A new photo file name (no folder). */
    public static String createPhotoName() {
        return "IMG_" + now() + ".jpg";
    }

    /** A new name (no folder) for one shot of a panorama: prefix_time.jpg. */
    public static String createPanoName(String prefix) {
        return prefix + "_" + now() + ".jpg";
    }

    /** A new name (no folder) for a file being written: prefix_time.tmp. */
    public static String createTempName(String prefix) {
        return prefix + "_" + now() + ".tmp";
    }

    /** Writes the bitmap to path as a JPEG of the quality (0-100); false when it could not. */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.error("AppUtil", "cannot save " + path + ": " + e);
            return false;
        }
    }

    /** The camera's web address of a file on its card: http://address:port/path. */
    public static String buildUrl(String address, int port, String path) {
        return "http://" + address + ":" + port + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * Whether this tap comes less than intervalMillis after the last one let through; taps that
     * are let through (false) start a new interval.
     */
    public static synchronized boolean isFastClick(int intervalMillis) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < intervalMillis) return true;
        clicked = true;
        lastClickTime = now;
        return false;
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** How far the first finger is from the middle of the screen, in pixels. */
    public static double getCenterDistance(MotionEvent event) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.hypot(event.getRawX() - metrics.widthPixels / 2f, event.getRawY() - metrics.heightPixels / 2f);
    }

    /** The distance between the first two fingers, in pixels. */
    public static double getFingerSpacing(MotionEvent event) {
        return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** The direction of (x, y) seen from (centerX, centerY), in whole degrees 0-359, clockwise from the right. */
    public static int getAngle(float x, float y, float centerX, float centerY) {
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
        return (degrees + 360) % 360;
    }

    public static double getDistance(float from, float to) {
        return Math.abs(from - to);
    }

    /** The settings key under which the rear-camera choice of the connected camera (by WiFi name) is kept. */
    public static String getCameraKey(Context context) {
        WifiInfo info = new WifiHelper(context).getConnectionInfo();
        return "rear_camera_" + (info == null ? "" : WifiHelper.formatSsid(info.getSSID()));
    }

    /** The JieLi live stream's format: 0 JPEG frames, 1 H.264 (the "live_v_format" setting). */
    public static int getStreamFormat() {
        return prefs().getInt("live_v_format", 0);
    }

    /** The chosen level of the JieLi live stream (VGA at first). */
    public static int getResolutionLevel() {
        return prefs().getInt(KEY_RESOLUTION_LEVEL, 0);
    }

    /** Chooses the JieLi live stream's level; it applies when the stream next opens. */
    public static void saveCameraState(int level) {
        prefs().edit().putInt(KEY_RESOLUTION_LEVEL, level).apply();
    }

    /** The chosen level of the RTSP stream (HD at first). */
    public static int getRtspResolutionLevel() {
        return prefs().getInt(KEY_RTSP_RESOLUTION_LEVEL, 1);
    }

    /** Chooses the RTSP stream's level: getRtspUrl() then gives that stream. */
    public static void applyCameraState(int level) {
        prefs().edit().putInt(KEY_RTSP_RESOLUTION_LEVEL, level).apply();
    }

    public static String getRtspUrl() {
        return "rtsp://" + CameraController.getInstance().getAddress() + ":554/live_"
                + LABELS[getRtspResolutionLevel()].toLowerCase(Locale.US);
    }

    /** Width and height of the level. */
    public static int[] getResolution(int level) {
        return RESOLUTIONS[level].clone();
    }

    /** The names of the JieLi live stream's levels. */
    public static String[] getResolutions() {
        return labels(STREAM_LEVELS);
    }

    /** The names of the RTSP stream's levels. */
    public static String[] getRtspResolutions() {
        return labels(RTSP_LEVELS);
    }

    public static int getResolutionIcon(int level) {
        return ICONS[level];
    }

    /**
     * The levels the resolution popup offers, each with its icon, or null when there is nothing to
     * choose: while recording, or where the stream has a single level (the rear camera, type 1).
     */
    public static Map<Integer, Integer> getPopupLevels(boolean rtsp, boolean recording, int cameraType) {
        int[] levels = rtsp ? RTSP_LEVELS : cameraType == 0 ? STREAM_LEVELS : REAR_STREAM_LEVELS;
        if (recording || levels.length <= 1) return null;
        Map<Integer, Integer> items = new LinkedHashMap<>();
        for (int level : levels) items.put(level, ICONS[level]);
        return items;
    }

    /** The phone's own language (its first one), whatever the app has chosen. */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * The locale of a language id as the settings save it under "language_code": "-1" the phone's
     * own, "1" Chinese (simplified), "2" Chinese (traditional), "3" Japanese, "4" Korean,
     * "5" English (US), "6" French, "7" German, "8" Italian, "11" Spanish, "15" Polish, "23" Persian.
     */
    private static Locale languageLocale(String languageId) {
        switch (languageId) {
            case "1": return Locale.SIMPLIFIED_CHINESE;
            case "2": return Locale.TRADITIONAL_CHINESE;
            case "3": return Locale.JAPANESE;
            case "4": return Locale.KOREAN;
            case "5": return Locale.US;
            case "6": return Locale.FRENCH;
            case "7": return Locale.GERMAN;
            case "8": return Locale.ITALIAN;
            case "11": return new Locale("es");
            case "15": return new Locale("pl");
            case "23": return new Locale("fa");
            default: return getSystemLocale();
        }
    }

    /** Shows the app's texts in the language of the id (see languageLocale), from the next ones set. */
    public static void applyLanguage(Context context, String languageId) {
        Locale locale = languageLocale(languageId);
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{context.getResources(),
                MainApplication.getInstance().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /** The bytes of all files in the folder and its subfolders; 0 when it does not exist. */
    public static long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return folder.length();
        long size = 0;
        for (File file : files) {
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    private static String[] labels(int[] levels) {
        String[] labels = new String[levels.length];
        for (int i = 0; i < levels.length; i++) labels[i] = LABELS[levels[i]];
        return labels;
    }

    private static SharedPreferences prefs() {
        return MainApplication.getInstance().getPreferences();
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
