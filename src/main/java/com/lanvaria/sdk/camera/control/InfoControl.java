package com.lanvaria.sdk.camera.control;

/**
 * What the camera tells about itself.
 */
public interface InfoControl {
    /** The firmware's version, e.g. "1.0.5 build 0312", or null when the camera does not tell. */
    String getFirmwareVersion();
}
