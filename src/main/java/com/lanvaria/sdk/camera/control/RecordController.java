package com.lanvaria.sdk.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;

/**
 * What the camera records: a movie, and time-lapse video or stills (property 55208, 1 video and
 * 2 stills).
 */
public class RecordController {
    public static final int PROP_TIME_LAPSE = 55208;
    private final ICatchCameraSession session;

    public RecordController(ICatchCameraSession session) {
        this.session = session;
    }

    public boolean isRecording() {
        return session.isMovieRecording();
    }

    public boolean isTimeLapseVideoOn() {
        return session.getPropertyValue(PROP_TIME_LAPSE) == 1;
    }

    public boolean isTimeLapseStillOn() {
        return session.getPropertyValue(PROP_TIME_LAPSE) == 2;
    }
}
