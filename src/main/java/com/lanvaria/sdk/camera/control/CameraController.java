package com.lanvaria.sdk.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;

/**
 * The camera's mode: its preview mode, and recording on the camera's card.
 */
public class CameraController {
    private final ICatchCameraSession session;

    public CameraController(ICatchCameraSession session) {
        this.session = session;
    }

    public void changePreviewMode(int mode) {
        session.changePreviewMode(mode);
    }

    public int getPreviewMode() {
        return session.getPreviewMode();
    }

    /** Whether the camera answers. */
    public boolean query() {
        return session.isConnected();
    }

    public boolean startVideoRecord() {
        return session.startMovieRecord();
    }

    public boolean stopVideoRecord() {
        return session.stopMovieRecord();
    }
}
