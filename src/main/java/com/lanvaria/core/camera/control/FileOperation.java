package com.lanvaria.core.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.type.ICatchFile;

/**
 * The files on the camera's card: copies one to the phone.
 */
public class FileOperation {
    private final ICatchCameraSession session;

    public FileOperation(ICatchCameraSession session) {
        this.session = session;
    }

    /** Copies the camera's file to the phone's path; false when it could not. */
    public boolean downloadFile(ICatchFile file, String targetPath) {
        return session.downloadFile(file, targetPath);
    }
}
