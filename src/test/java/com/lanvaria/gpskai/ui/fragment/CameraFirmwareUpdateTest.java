package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static com.lanvaria.gpskai.ui.fragment.UserSettingTest.openSettings;
import static com.lanvaria.gpskai.ui.fragment.UserSettingTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;
import com.lanvaria.sdk.camera.device.CameraType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * The camera's firmware update from the settings' versions panel: the iCatch camera (camera mode 1,
 * through CameraManager and its SDK stand-in) gets the firmware the app carries (R.raw.sphost,
 * version 1.0.6), the JieLi camera the file for its model through FwUploadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFirmwareUpdateTest {
    private static final String ICATCH = "127.0.0.5";
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private com.icatchtek.camera.StandInCamera icatch;
    private com.jieli.camera.StandInCamera jieli;
    private GpsModule drone;

    @After
    public void tearDown() throws Exception {
        CameraManager.getInstance().setCurrentDevice(null);
        ControlClient.getInstance().release();
        if (icatch != null) {
            icatch.stop();
        }
        if (jieli != null) {
            jieli.stop();
        }
        if (drone != null) {
            drone.close();
        }
    }

    /** Starts the iCatch camera reporting the version, with a card. */
    private void startICatch(String version) {
        icatch = com.icatchtek.camera.StandInCamera.start(ICATCH, card.getRoot());
        icatch.setFirmwareVersion(version);
    }

    /** What the code that connects the iCatch camera does: it becomes CameraManager's current camera. */
    private static void connectICatch() {
        CameraManager.getInstance().setCurrentDevice(new CameraDevice(ICatchCameraSession.connect(ICATCH), CameraType.WIFI));
    }

    /** The settings' versions panel, with the iCatch camera chosen in the device list (mode 1). */
    private static MainActivity openVersions() throws Exception {
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_CAMERA_ADDRESS, ICATCH).commit();
        MainActivity activity = AppStartTest.launch();
        AppStartTest.openCamera(activity);
        tap(activity, activity.findViewById(R.id.tab_me));
        openSettings(activity);
        tap(activity, view(activity, R.id.rb_set_version));
        return activity;
    }

    private static byte[] raw(MainActivity activity, int id) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Runs the main looper, 10 ms at a time, until the dialog is closed. */
    private static void waitClosed(Dialog dialog) throws InterruptedException {
        CameraTests.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return !dialog.isShowing();
        });
    }

    @Test
    public void iCatchCameraGetsTheCarriedFirmwareAndTheUpdateEndsSaved() throws Exception {
        startICatch("1.0.0 standin");
        MainActivity activity = openVersions();
        assertEquals("1.0.0", text(activity, R.id.tv_user_wifi_version));
        assertEquals("1.0.6", text(activity, R.id.tv_user_wifi_version_lastest));

        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        String path = StoragePaths.firmwareDir + File.separator + "sphost.BRN";
        CameraTests.waitFor(() -> !icatch.getFirmware().isEmpty());
        assertEquals(Collections.singletonList(path), icatch.getFirmware());
        assertArrayEquals(raw(activity, R.raw.sphost), Files.readAllBytes(new File(path).toPath()));

        // the camera checks the file, then completes: the end shows once it has restarted (30 s)
        icatch.sendEvent(96, null);
        icatch.sendEvent(99, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(progress.isShowing());
        waitClosed(progress);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraFoundOnlyWhenUpdatingIsReadOffTheMainThreadAndAVersionWithoutASpaceIsKept() throws Exception {
        startICatch("2.0.0");
        MainActivity activity = openVersions();
        assertEquals("2.0.0", text(activity, R.id.tv_user_wifi_version));
        // the screen opened again while no camera is connected; the camera comes before the tap
        activity.onBackPressed();
        CameraManager.getInstance().setCurrentDevice(null);
        openSettings(activity);
        tap(activity, view(activity, R.id.rb_set_version));
        assertEquals("", text(activity, R.id.tv_user_wifi_version));
        connectICatch();

        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        CameraTests.waitFor(() -> !icatch.getFirmware().isEmpty());
        CameraTests.waitFor(() -> "2.0.0".equals(text(activity, R.id.tv_user_wifi_version)));
        assertEquals("1.0.6", text(activity, R.id.tv_user_wifi_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        // no event from the camera: the upload's own end, 500 ms after it
        waitClosed(progress);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraOnTheCarriedVersionNoCardOrAFailedUpdateEndWithTheirMessage() throws Exception {
        startICatch("1.0.6 standin");
        MainActivity activity = openVersions();
        assertEquals("1.0.6", text(activity, R.id.tv_user_wifi_version));
        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());

        icatch.setFirmwareVersion("1.0.5 standin");
        icatch.setCard(false);
        activity.onBackPressed();
        openSettings(activity);
        tap(activity, view(activity, R.id.rb_set_version));
        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        CameraTests.waitFor(() -> "The camera has no SD card".equals(ShadowToast.getTextOfLatestToast()));
        waitClosed(progress);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertTrue(icatch.getFirmware().isEmpty());

        // the camera reports a failed update: its message, and the screen stops listening
        icatch.sendEvent(98, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Firmware update failed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        icatch.sendEvent(97, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** The JieLi camera describing itself with the version and model, chosen in the list; then the versions panel. */
    private void openJieliVersions(MainActivity activity, String version) throws InterruptedException {
        jieli.setDescription(Map.of("version", version, "model", "AC52"));
        tap(activity, activity.findViewById(R.id.tab_device));
        AppStartTest.openCamera(activity);
        tap(activity, activity.findViewById(R.id.tab_me));
        openSettings(activity);
        tap(activity, view(activity, R.id.rb_set_version));
        assertEquals(version, text(activity, R.id.tv_user_wifi_version));
    }

    @Test
    public void jieliCameraOnAnotherVersionGetsTheFileForItsModelAndOnTheLatestIsTold() throws Exception {
        drone = new GpsModule(3, 0x00010004);
        jieli = CameraTests.startCamera(null);
        MainActivity activity = drone.launchApp();
        openJieliVersions(activity, "63.13.V82001T01.HFGPS");
        assertEquals("63.13.V82275T21.HFGPS", text(activity, R.id.tv_user_wifi_version_lastest));

        // no firmware file for the model yet: the update fails
        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        Dialog progress = ShadowDialog.getLatestDialog();
        waitClosed(progress);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());

        File file = new File(StoragePaths.firmwareDir, "JL_AC5X.bfu");
        file.getParentFile().mkdirs();
        byte[] firmware = "AC52 firmware".getBytes();
        Files.write(file.toPath(), firmware);
        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        Dialog second = ShadowDialog.getLatestDialog();
        waitClosed(second);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(firmware, jieli.getFirmware());

        // the camera, updated, chosen again
        openJieliVersions(activity, "63.13.V82275T21.HFGPS");
        tap(activity, view(activity, R.id.tv_user_wifi_version_lastest));
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
    }
}
