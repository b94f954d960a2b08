/*
 * Drives the app with a LoopbackDrone that feeds it the HY_LOCATION fix, then checks two things on
 * the live screen: that switching between metric and imperial units changes the telemetry and
 * height-limit texts, and that leaving the screen after a flight of more than ten seconds writes
 * the drone's state rows to Flight.txt. Each test builds its own drone on the temporary folder and
 * keeps its view in screen for text(). tearDown closes that drone.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.hy;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.FlightLog;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Metric and imperial units relabel the values; leaving the screen after a flight writes the flight log. */
@RunWith(RobolectricTestRunner.class)
public class UnitsAndFlightLogTest {
    /**
     * JUnit creates this folder before each test and removes it afterwards. Its root is handed to
     * LoopbackDrone.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Assigned by each test; tearDown closes it.
     */
    private LoopbackDrone drone;
    private View screen;

    @After
    public void tearDown() {
        drone.close();
    }

    /**
     * Reads from the view kept in screen, so a test must set screen before calling this.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void imperialUnitsRelabelTelemetryAndLimits() throws Exception {
        // 25 m high, 123 m away, 4 m/s
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION);
        screen = drone.screen.getView();
        // The first fix has arrived once the height reads 25 m. The 15 m limit is then checked in
        // metres before any unit change.
        CameraTests.waitFor(() -> "H:25m".equals(text(R.id.gps_drone_height)));
        assertEquals("15m", ((TextView) drone.setting(2, R.id.limit_tv_height)).getText().toString());

        // 25 m is 82.02 ft, 123 m is 403.5 ft, 4 m/s is 13.1 ft/s and the 15 m limit is 49.2 ft.
        // The expected texts keep only the whole feet.
        click(drone.setting(0, R.id.unit_ying));
        assertEquals(1, MainApplication.getInstance().getPreferences().getInt("unit_code", 0));
        assertEquals("49ft", ((TextView) drone.setting(2, R.id.limit_tv_height)).getText().toString());
        // The limit text changed at once. The telemetry is checked only after the same fix is sent
        // again and the height reads in feet.
        drone.send(HY_LOCATION);
        CameraTests.waitFor(() -> "H:82ft".equals(text(R.id.gps_drone_height)));
        assertEquals("D:403ft", text(R.id.gps_drone_distance));
        assertEquals("V:13ft/s", text(R.id.gps_drone_speed));

        // Back to metric: the next fix must again show 25 m and the limit 15 m.
        click(drone.setting(0, R.id.unit_gong));
        drone.send(HY_LOCATION);
        CameraTests.waitFor(() -> "H:25m".equals(text(R.id.gps_drone_height)));
        assertEquals("15m", ((TextView) drone.setting(2, R.id.limit_tv_height)).getText().toString());
    }

    @Test
    public void leavingTheScreenAfterAFlightWritesTheDronesStateRows() throws Exception {
        // Deleted first so that a file left by an earlier run cannot satisfy the checks on what is
        // written.
        File log = new File(StoragePaths.logDir, "Flight.txt");
        log.delete();
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION);
        screen = drone.screen.getView();
        // a flight of more than ten seconds
        FlightLog flight = MainApplication.getInstance().flightLog;
        // Each pass moves the main looper on by 1000 ms and also sleeps 100 ms of real time. It
        // stops once the flight log counts more than 10 seconds up to now.
        while (flight.secondsSince(System.currentTimeMillis()) <= 10) {
            idle(1000);
            Thread.sleep(100);
        }
        // the last fix before leaving, a little further east, is logged with its own update
        drone.send(hy(0x8C, 0x00, 0x22, 0xF1, 0x43, 0xC2, 0xCE, 0x6F, 0x0D, 0xE2, 0x24, 0x4D, 0x5A, 0xF1));
        // The new fix is in the in-memory log once its longitude and latitude appear.
        CameraTests.waitFor(() -> MainApplication.getInstance().flightLog.toString().contains(",113.9876352,22.5431234,"));
        click(screen.findViewById(R.id.video_back));
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The row holds the new position followed by speed 4, height 25 and distance 123, all
        // written as decimals.
        assertTrue(written, written.startsWith("Flight ") && written.contains(",113.9876352,22.5431234,4.0,-1.0,25.0,123.0,"));
        // After the file is written, the in-memory log no longer holds that position.
        assertTrue(!MainApplication.getInstance().flightLog.toString().contains("113.98763"));
    }
}
