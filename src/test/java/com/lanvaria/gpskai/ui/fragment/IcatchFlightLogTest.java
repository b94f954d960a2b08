/*
 * Checks what happens to the flight log when the user leaves the live view. setUp clears any
 * earlier log file, starts the loopback drone and waits until its location reply has become a row
 * in the application's FlightLog. One test waits out the real-time threshold before pressing back;
 * the other presses back at once.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.FlightLog;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Leaving the iCatch camera's live view after a flight of over ten seconds writes the flight log. */
@RunWith(RobolectricTestRunner.class)
public class IcatchFlightLogTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * The file that leaving the live view writes, inside the app's log folder.
     */
    private final File log = new File(StoragePaths.logDir, "Flight.txt");
    private LoopbackDrone drone;

    @Before
    public void setUp() throws Exception {
        // Deleting it first means the existence checks below see only what this test wrote.
        log.delete();
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION, true);
        drone.send(HY_LOCATION);
        // The reply's longitude and latitude appear in a row once the app has logged it.
        CameraTests.waitFor(() -> MainApplication.getInstance().flightLog.toString().contains(",113.9876543,22.5431234,"));
    }

    @After
    public void tearDown() {
        drone.close();
    }

    @Test
    public void leavingAfterAFlightWritesTheDronesStateRowsAndEmptiesTheLog() throws Exception {
        FlightLog flight = MainApplication.getInstance().flightLog;
        // The flight's age is measured on the wall clock, so the loop really waits; idling the
        // looper each second lets the app keep logging meanwhile.
        while (flight.secondsSince(System.currentTimeMillis()) <= 10) {
            idle(1000);
            Thread.sleep(100);
        }
        click(drone.view().findViewById(R.id.video_back));
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The written row holds the coordinates followed by the values the drone's reply carried.
        assertTrue(written, written.startsWith("Flight ") && written.contains(",113.9876543,22.5431234,4.0,-1.0,25.0,123.0,"));
        // Writing the file also empties the in-memory rows.
        assertFalse(flight.toString().contains("113.9876543"));
    }

    @Test
    public void leavingSoonerWritesNoLogAndKeepsTheRows() {
        click(drone.view().findViewById(R.id.video_back));
        assertFalse(log.exists());
        assertTrue(MainApplication.getInstance().flightLog.toString().contains("113.9876543"));
    }
}
