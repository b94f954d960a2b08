package com.lanvaria.gpskai.bean;

/**
 * What the connected device is and can do, as it reports it. The photo and video capabilities are
 * the highest resolution levels it offers, "0" to "4".
 */
public class DeviceInfo {
    private String deviceType = "";
    /** The firmware version and the chip model (e.g. "AC54"), as the device names them. */
    private String version = "";
    private String model = "";
    private String photoCapability = "0";
    private String videoCapability = "0";
    private boolean eis;
    private boolean obstacleAvoidance;
    private boolean gesture;
    private boolean localGesture;
    private boolean palmControl;
    private boolean videoFollow;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPhotoCapability() {
        return photoCapability;
    }

    public void setPhotoCapability(String photoCapability) {
        this.photoCapability = photoCapability;
    }

    public String getVideoCapability() {
        return videoCapability;
    }

    public void setVideoCapability(String videoCapability) {
        this.videoCapability = videoCapability;
    }

    public boolean supportsEis() {
        return eis;
    }

    public void setEis(boolean eis) {
        this.eis = eis;
    }

    public boolean supportsObstacleAvoidance() {
        return obstacleAvoidance;
    }

    public void setObstacleAvoidance(boolean obstacleAvoidance) {
        this.obstacleAvoidance = obstacleAvoidance;
    }

    /** Gesture control on the device's own pictures. */
    public boolean supportGesture() {
        return gesture;
    }

    public void setGesture(boolean gesture) {
        this.gesture = gesture;
    }

    /** Gesture detection on the phone. */
    public boolean supportLocalGesture() {
        return localGesture;
    }

    public void setLocalGesture(boolean localGesture) {
        this.localGesture = localGesture;
    }

    public boolean supportsPalmControl() {
        return palmControl;
    }

    public void setPalmControl(boolean palmControl) {
        this.palmControl = palmControl;
    }

    public boolean supportsVideoFollow() {
        return videoFollow;
    }

    public void setVideoFollow(boolean videoFollow) {
        this.videoFollow = videoFollow;
    }
}
