package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The GPS module's firmware update from the settings' versions panel: the firmware the app carries
 * (R.raw.copter_lock, type 3) goes to the module on loopback in UpdatePacketBuilder's 0x99 frames
 * through ControlClient, as the module asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFirmwareUpdateTest {
    /** The module's software version: older than the carried firmware's (0x00010005). */
    private static final int MODULE_SW = 0x00010004;
    private GpsModule module;

    @After
    public void tearDown() throws Exception {
        ControlClient.getInstance().release();
        module.close();
    }

    /** The app started with the drone at the module, its settings on the versions tab, the carried firmware read. */
    private MainActivity openVersions(int moduleType) throws Exception {
        module = new GpsModule(moduleType, MODULE_SW);
        MainActivity activity = module.launchApp();
        tap(activity, activity.findViewById(R.id.tab_me));
        tap(activity, view(activity, R.id.rb_user_setting));
        tap(activity, view(activity, R.id.rb_set_version));
        CameraTests.waitFor(() -> "3-65541".equals(text(activity, R.id.tv_user_gps_version_lastest)));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static byte[] carriedFirmware(MainActivity activity) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(R.raw.copter_lock)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void updateSendsTheCarriedFirmwareAsTheModuleAsksAndEndsSaved() throws Exception {
        MainActivity activity = openVersions(3);
        assertEquals("3-" + MODULE_SW, text(activity, R.id.tv_user_gps_version));

        tap(activity, view(activity, R.id.tv_user_gps_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the end shows 10 ms after the module's 0xFE
        CameraTests.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            return !progress.isShowing();
        });

        assertTrue(module.isDone());
        assertArrayEquals(carriedFirmware(activity), module.firmware());
        assertEquals(Integer.valueOf(0xF0), module.commands.get(0));
        assertEquals(Integer.valueOf(0xF1), module.commands.get(1));
        assertEquals(9, Collections.frequency(module.commands, 0xF2));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // the module's own report (0xFB): type and hardware version
        assertEquals("3-9", text(activity, R.id.tv_user_gps_version));
        assertEquals(3, MainApplication.getInstance().hwVersion);
    }

    @Test
    public void aModuleOfAnotherTypeGetsNoFirmware() throws Exception {
        MainActivity activity = openVersions(3);
        module.type = 4;
        tap(activity, view(activity, R.id.tv_user_gps_version_lastest));
        CameraTests.waitFor(() -> "ERROR: Device type error!".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(200);
        assertEquals(Collections.singletonList(0xF0), module.commands);
        assertEquals("4-9", text(activity, R.id.tv_user_gps_version));
    }

    @Test
    public void aSilentModuleEndsInFailureAfterTheRetries() throws Exception {
        MainActivity activity = openVersions(3);
        module.answersUpdate = false;
        tap(activity, view(activity, R.id.tv_user_gps_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        CameraTests.waitFor(() -> module.commands.contains(0xF0));
        // 200 ms between resends, given up after 50 of them; the failure shows a second later
        for (int i = 0; i < 52; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(45);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(progress.isShowing());
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertTrue(module.commands.size() > 1);
        assertTrue(module.commands.stream().allMatch(c -> c == 0xF0));

        // the screen left: the flight link runs on
        activity.onBackPressed();
        int before = module.flightFrames;
        CameraTests.waitFor(() -> module.flightFrames > before + 3);
    }
}
