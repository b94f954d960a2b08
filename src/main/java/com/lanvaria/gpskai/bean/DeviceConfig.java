package com.lanvaria.gpskai.bean;

/**
 * How the connected device is built, as it reports it: its cameras and their frame rates, how
 * frames are used (camera mode 0: tracking and the frame processor, 1: the gesture view), its
 * control type and its video mode.
 */
public class DeviceConfig {
    private int frontFps = 30;
    private int rearFps = 30;
    private int cameraMode;
    private int controlType;
    private int videoMode;
    private boolean rearCamera;

    public int getFrontFps() {
        return frontFps;
    }

    public void setFrontFps(int frontFps) {
        this.frontFps = frontFps;
    }

    public int getRearFps() {
        return rearFps;
    }

    public void setRearFps(int rearFps) {
        this.rearFps = rearFps;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }

    public boolean hasRearCamera() {
        return rearCamera;
    }

    public void setRearCamera(boolean rearCamera) {
        this.rearCamera = rearCamera;
    }
}
