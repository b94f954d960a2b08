package com.lanvaria.gpskai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.ui.MainApplication;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Shared by the device tests: the stand-in camera on loopback, and waiting on the main looper. */
public final class CameraTests {
    public static final String LOOPBACK = "127.0.0.1";

    private CameraTests() {
    }

    /** Points the camera address setting at loopback and starts the stand-in camera there. */
    public static StandInCamera startCamera(File folder) {
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_CAMERA_ADDRESS, LOOPBACK).commit();
        return StandInCamera.start(LOOPBACK, folder);
    }

    /**
     * Points the camera address setting at loopback and starts the iCatch stand-in camera there,
     * a camera with zoom (its zoom ratio property, 55280).
     */
    public static com.icatchtek.camera.StandInCamera startIcatchCamera(File folder) {
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_CAMERA_ADDRESS, LOOPBACK).commit();
        com.icatchtek.camera.StandInCamera camera = com.icatchtek.camera.StandInCamera.start(LOOPBACK, folder);
        camera.setProperty(55280, 1);
        return camera;
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
