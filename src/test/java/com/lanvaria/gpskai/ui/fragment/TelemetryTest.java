package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.bytes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drone's telemetry on the live view, from a GpsProtocol and a GpsProtocol2 drone (the
 * HyProtocolHandler one in FlightEventsTest): height, distance, speed, battery, satellites, the GPS
 * fix and mode, the lock state and the low-battery warning. The iCatch camera's live view gets the
 * same events from MainActivity and shows them alike.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;

    @After
    public void tearDown() {
        drone.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** GpsProtocol2's reply: FF FE, length (type + payload + checksum), type, payload, XOR from the length on. */
    private static byte[] ff(int type, int... payload) {
        byte[] out = new byte[payload.length + 5];
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xFE;
        out[2] = (byte) (payload.length + 2);
        out[3] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            out[4 + i] = (byte) payload[i];
        }
        for (int i = 2; i < out.length - 1; i++) {
            out[out.length - 1] ^= out[i];
        }
        return out;
    }

    @Test
    public void gpsProtocolTelemetryIsShown() throws Exception {
        gpsProtocolTelemetry(false);
    }

    @Test
    public void onIcatchGpsProtocolTelemetryIsShown() throws Exception {
        gpsProtocolTelemetry(true);
    }

    private void gpsProtocolTelemetry(boolean icatch) throws Exception {
        // roll 90, yaw 90, taking off, distance 100 m, 4.5 m/s, 10 m high, 10 satellites, fixed,
        // second low-battery level, 85 %
        drone = new LoopbackDrone(card.getRoot(),
                bytes("46 48 3E 65 18 00 84 03 0E 00 84 03 24 E8 03 2D 64 00 F6 8A 81 0D 70 52 C2 43 F0 A3 BF 55 1F"), icatch);
        screen = drone.view();
        CameraTests.waitFor(() -> "H:10m".equals(text(R.id.gps_drone_height)));
        assertEquals("D:100m", text(R.id.gps_drone_distance));
        assertEquals("V:4m/s", text(R.id.gps_drone_speed));
        assertEquals("A:90°", text(R.id.gps_drone_angel));
        assertEquals("10", text(R.id.gps_drone_weixing));
        assertEquals("85", text(R.id.gps_drone_bat));
        assertEquals(R.mipmap.bg_weixing_fine, image(R.id.gps_drone_weixing_img));
        assertEquals(drone.activity.getString(R.string.bat_low2), text(R.id.video_plane_low_bat));
        assertEquals(R.mipmap.btn_comland, image(R.id.video_fly));
    }

    @Test
    public void gpsProtocol2TelemetryAndStatusAreShown() throws Exception {
        gpsProtocol2TelemetryAndStatus(false);
    }

    @Test
    public void onIcatchGpsProtocol2TelemetryAndStatusAreShown() throws Exception {
        gpsProtocol2TelemetryAndStatus(true);
    }

    private void gpsProtocol2TelemetryAndStatus(boolean icatch) throws Exception {
        // 12 satellites, yaw 90, distance 30 m, 1 m below the start, 5 m/s
        drone = new LoopbackDrone(card.getRoot(), bytes("FF FE 21 00 04 9C 02 58 43 F1 22 BF 0D 6F CE C2 0C 00 5A 00 CD F6"
                + " FF 00 32 EC FF 00 0A 00 14 00 5A 00 64 31"), icatch);
        screen = drone.view();
        CameraTests.waitFor(() -> "H:-1m".equals(text(R.id.gps_drone_height)));
        assertEquals("D:30m", text(R.id.gps_drone_distance));
        assertEquals("V:5m/s", text(R.id.gps_drone_speed));
        assertEquals("12", text(R.id.gps_drone_weixing));

        // unlocked, taken off, GPS fixed, GPS hold, first low-battery level
        drone.send(ff(2, 0x07, 0x12, 0x02, 0x00, 0x10));
        CameraTests.waitFor(() -> screen.findViewById(R.id.video_plane_low_bat).getVisibility() == View.VISIBLE);
        assertEquals(drone.activity.getString(R.string.bat_low), text(R.id.video_plane_low_bat));
        assertEquals(R.mipmap.btn_unlock, image(R.id.video_lock));
        assertEquals(R.mipmap.bg_weixing_fine, image(R.id.gps_drone_weixing_img));
        assertEquals(drone.activity.getString(R.string.gps_gps_mode), text(R.id.video_gps_mode));
        assertEquals(R.mipmap.btn_comland, image(R.id.video_fly));
    }
}
