/*
 * Wraps the session's preview. start() gives the session one fixed callback that forwards each
 * frame to whichever listener is set at that moment, so setFrameListener can swap or clear it
 * while streaming without a restart. The session's boolean result becomes Tristate NORMAL or
 * ABNORMAL.
 */
package com.lanvaria.sdk.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;
import com.lanvaria.gpskai.icatch.data.type.Tristate;

/**
 * The camera's preview stream: starts it with the given parameters, its frames going to the frame
 * listener, and stops it.
 */
public class ConnectionController {
    private final ICatchCameraSession session;
    private volatile ICatchCameraSession.FrameListener frameListener;

    public ConnectionController(ICatchCameraSession session) {
        this.session = session;
    }

    public void setFrameListener(ICatchCameraSession.FrameListener listener) {
        frameListener = listener;
    }

    public Tristate start(ICatchStreamParam param) {
        boolean started = session.startPreview(param, jpeg -> {
            // The volatile field is read once into a local, so a listener cleared from another
            // thread between the check and the call cannot cause a null dereference.
            ICatchCameraSession.FrameListener listener = frameListener;
            if (listener != null) {
                listener.onFrame(jpeg);
            }
        });
        return started ? Tristate.NORMAL : Tristate.ABNORMAL;
    }

    public void stop() {
        session.stopPreview();
    }

    public ICatchVideoFormat getVideoFormat() {
        return session.getVideoFormat();
    }
}
