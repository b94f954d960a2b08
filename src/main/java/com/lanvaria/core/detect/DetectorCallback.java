package com.lanvaria.core.detect;

/**
 * Where a frame detector (GestureListenerView) reports a detection; the object is the frame in
 * which it was found (RGBA bytes).
 */
public interface DetectorCallback {

    void onDetected(Object frame);
}
