package com.lanvaria.sdk.camera.device;

/**
 * How the camera is reached: DIRECT, on a cable, sends the stream format the app asks for; WIFI
 * tells its format in its stream address.
 */
public enum CameraType {
    DIRECT,
    WIFI
}
