/*
 * Starts a LoopbackDrone whose first reply is a status frame with every flag off, then feeds
 * further status and limits frames. It checks that the live view's widgets, the compass
 * calibration dialog and MainActivity's flight state follow each frame. status() packs every field
 * into its bit position, so one test can flip a few fields between frames, and imageOf reads which
 * resource an image view's drawable came from. The drone is closed after each test.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.hy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainActivity hands each of the drone's events to the live view's callback for it. */
@RunWith(RobolectricTestRunner.class)
public class FlightEventsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;

    @After
    public void tearDown() {
        drone.close();
    }

    /** HyProtocolHandler's status frame (0x8B, 14 bytes): attitude 0, calibration flags, battery 80 %, 10 satellites. */
    private static byte[] status(int calib, int lowBat, int arm, int flyMode, int takeoff, int gpsFine, int navMode) {
        // Shifts bind tighter than |, so each field lands in its own bits. For status(0xBF, 1, 1,
        // 0, 1, 1, 1), the bytes after calib and 0x00 are 0x68 (0x28 | 0x40), 0x08, 0x80, 0xA8
        // (0x28 | 0x80) and 0x80.
        return hy(0x8B, 0, 0, 0, 0, 0, 0, calib, 0x00, 0x28 | lowBat << 6, arm << 3 | flyMode << 5,
                takeoff << 7, 10 << 2 | gpsFine << 7, navMode << 7, 0);
    }

    private static int imageOf(View view) {
        // Casts to ImageView, so it only suits image views; Robolectric's drawable shadow records
        // the resource id the drawable was inflated from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachDroneEventReachesItsViewOnTheLiveView() throws Exception {
        // The flags-off frame is the drone's first reply, so every later frame is compared against
        // a start with nothing set.
        drone = new LoopbackDrone(card.getRoot(), status(0xFF, 0, 0, 0, 0, 0, 0));
        MainApplication.getInstance().uiMode = 4;
        View screen = drone.screen.getView();
        // Frames are handled asynchronously, so the test polls until the satellite count packed as
        // 10 << 2 appears before checking the other telemetry views.
        CameraTests.waitFor(() -> "10".contentEquals(((TextView) screen.findViewById(R.id.gps_drone_weixing)).getText()));
        // the telemetry views show now that a GPS drone answered
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gps_drone_height).getVisibility());
        assertEquals("80", ((TextView) screen.findViewById(R.id.gps_drone_bat)).getText().toString());

        // the compass calibration dialog is open while the drone reports its steps
        LoopbackDrone.click(drone.setting(2, R.id.cali_mag_btn));
        // The dialog is found by its tag right after the click; later frames change its
        // cali_mag_step text.
        DialogFragment dialog = (DialogFragment) drone.activity.getSupportFragmentManager().findFragmentByTag("calibration");

        // unlocked, taken off, GPS fixed, first low-battery level, compass XY running, GPS hold
        drone.send(status(0xBF, 1, 1, 0, 1, 1, 1));
        // The test waits on the low-battery view only; the checks after it assume the rest of that
        // frame has been applied by then.
        CameraTests.waitFor(() -> screen.findViewById(R.id.video_plane_low_bat).getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.btn_unlock, imageOf(screen.findViewById(R.id.video_lock)));
        assertEquals(R.mipmap.btn_comland, imageOf(screen.findViewById(R.id.video_fly)));
        assertEquals(R.mipmap.bg_weixing_fine, imageOf(screen.findViewById(R.id.gps_drone_weixing_img)));
        assertEquals(drone.activity.getString(R.string.bat_low1),
                ((TextView) screen.findViewById(R.id.video_plane_low_bat)).getText().toString());
        assertEquals(drone.activity.getString(R.string.gps_gps_mode),
                ((TextView) screen.findViewById(R.id.video_gps_mode)).getText().toString());
        assertEquals(drone.activity.getString(R.string.gps_cali_compass_x),
                ((TextView) dialog.getDialog().findViewById(R.id.cali_mag_step)).getText().toString());

        // flight mode 2: following
        drone.send(status(0xBF, 1, 1, 2, 1, 1, 1));
        // Only flyMode changes here, so the flags byte goes from 0x08 to 0x48 (8 | 2 << 5).
        CameraTests.waitFor(() -> drone.activity.getString(R.string.gps_follow)
                .contentEquals(((TextView) screen.findViewById(R.id.video_gps_mode)).getText()));
        assertEquals(3, drone.activity.flightProtocol.missionMode);

        // the drone's limits (0x8A): height 100 m, distance 300 m; and landed again
        drone.send(hy(0x8A, 'H', 'Y', '-', 'G', 'P', 'S', '0', '1', 0x64, 0xB0, 0x04, 0x00));
        // arm and takeoff are cleared, turning those bytes into 0x40 and 0x00, while gpsFine stays
        // set.
        drone.send(status(0xBF, 1, 0, 2, 0, 1, 1));
        // The wait is on the lock icon only; the limits frame sent just before is expected to be
        // applied by the time it flips.
        CameraTests.waitFor(() -> imageOf(screen.findViewById(R.id.video_lock)) == R.mipmap.btn_lock);
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.limit_seekbar_height)).getProgress());
        assertEquals(300, ((SeekBar) screen.findViewById(R.id.limit_seekbar_distance)).getProgress());
        assertEquals(R.mipmap.btn_rising, imageOf(screen.findViewById(R.id.video_fly)));
        assertEquals(drone.activity.getString(R.string.gps_lock), ShadowToast.getTextOfLatestToast());
        // gpsFine is set in every frame since the first one, so the flight data still reports it
        // after landing.
        assertTrue(drone.activity.flightProtocol.getFlightData().gpsFine);
    }
}
