package com.lanvaria.gpskai.bean;

/**
 * Serves two roles. As a map point (a waypoint, or the orbit target): its position, the map
 * point it was placed at, and what the drone does there (height, stay time, speed, heading;
 * paramA..paramC are an orbit's radius, height and speed). As the device's settings: which camera
 * is shown, its frame rate, how frames are processed and tracked, and the switches the device
 * reports.
 */
public class VideoSettings {
    // Map point.
    public double latitude, longitude;
    /** Where the point sits on the map's screen. */
    public float pointX, pointY;
    /** Height in metres and stay time in seconds, each 0 to 255 (one unsigned byte on the wire). */
    public int height, stayTime;
    public int speed;
    /** Heading in degrees. */
    public int heading;
    public int paramA, paramB, paramC;

    // Device settings.
    private int cameraIndex;
    private int frameRateIndex;
    private int processingMode;
    private int trackParam;
    private int settingLevel;
    private boolean nameShown;
    private boolean modeEnabled;
    private boolean voiceEnabled;

    public int getHeading() {
        return heading;
    }

    public int getSpeed() {
        return speed;
    }

    public int getHeightParam() {
        return height;
    }

    public int getStayParam() {
        return stayTime;
    }

    /** Takes the byte as unsigned, so (byte) 200 stays 200. */
    public void setStayTime(byte stayTime) {
        this.stayTime = stayTime & 0xFF;
    }

    /** Takes the byte as unsigned, so (byte) 200 stays 200. */
    public void setAltitude(byte height) {
        this.height = height & 0xFF;
    }

    /** Takes the byte as unsigned, so (byte) 200 stays 200. */
    public void setSpeed(byte speed) {
        this.speed = speed & 0xFF;
    }

    /** The camera shown: 0 front, 1 rear. */
    public int getCameraIndex() {
        return cameraIndex;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /** The camera the stream comes from: the camera shown, its index (0 front, 1 rear). */
    public int getCameraType() {
        return cameraIndex;
    }

    public void setCameraType(int cameraType) {
        this.cameraIndex = cameraType;
    }

    /** Which camera's frame rate the recording uses, as the camera type: 0 the front's, otherwise the rear's. */
    public int getFrameRateIndex() {
        return frameRateIndex;
    }

    public void setFrameRateIndex(int frameRateIndex) {
        this.frameRateIndex = frameRateIndex;
    }

    public int getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(int processingMode) {
        this.processingMode = processingMode;
    }

    /** The tracking mode handed to the control pad. */
    public int getTrackParam() {
        return trackParam;
    }

    public void setTrackParam(int trackParam) {
        this.trackParam = trackParam;
    }

    public int getSettingLevel() {
        return settingLevel;
    }

    public void setSettingLevel(int settingLevel) {
        this.settingLevel = settingLevel;
    }

    /** Whether the device's name is already shown in the title. */
    public boolean isNameShown() {
        return nameShown;
    }

    public void setNameShown(boolean nameShown) {
        this.nameShown = nameShown;
    }

    public boolean isModeEnabled() {
        return modeEnabled;
    }

    public void setModeEnabled(boolean modeEnabled) {
        this.modeEnabled = modeEnabled;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }
}
