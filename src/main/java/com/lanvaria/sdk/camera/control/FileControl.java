package com.lanvaria.sdk.camera.control;

/**
 * The camera's files.
 */
public interface FileControl {
    /**
     * Sends the firmware file at the phone's path to the camera, which then updates itself and
     * reports the update's course as events (see FwUpdateController). Blocks until the file is
     * sent; false when it could not be.
     */
    boolean uploadFirmware(String path);
}
