/*
 * Checks how the settings page's limit bars and novice switch use the saved preferences and the
 * flight protocol's limit settings. Limits are saved in preferences first, then LoopbackDrone
 * starts the app, and the bars on settings page 2 must show them. A bar change must show up in its
 * label, in preferences and in the current protocol's limit settings. After the drone's
 * HY_LOCATION reply replaces the activity's flightProtocol, the new protocol must hold the same
 * settings object. Novice mode is then switched on and off, and the drone's bytes are checked each
 * time.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.widget.SwitchButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings page's height, distance and return-height bars and the novice switch: saved,
 * read back and kept in one holder, which the protocol the drone's first reply chooses takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class LimitsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;

    @After
    public void tearDown() {
        drone.close();
    }

    @Test
    public void limitBarsAndNoviceModeAreSavedReadBackAndKeptAcrossTheProtocolChoice() throws Exception {
        SharedPreferences saved = MainApplication.getInstance().getPreferences();
        // commit writes synchronously, so the values are stored before the drone and app start and
        // the bars read them when built.
        saved.edit().putInt("gps_max_height", 60).putInt("gps_max_distance", 200).putInt("gps_max_rth", 40).commit();
        drone = new LoopbackDrone(card.getRoot(), null);
        SeekBar height = (SeekBar) drone.setting(2, R.id.limit_seekbar_height);
        SeekBar distance = (SeekBar) drone.setting(2, R.id.limit_seekbar_distance);
        SeekBar rth = (SeekBar) drone.setting(2, R.id.limit_seekbar_rth);
        assertEquals(60, height.getProgress());
        assertEquals(200, distance.getProgress());
        assertEquals(40, rth.getProgress());
        // The distance label shows the bar's value with an "m" suffix, here 200 becoming "200m".
        assertEquals("200m", ((TextView) drone.setting(2, R.id.limit_tv_distance)).getText().toString());

        // the distance bar is saved and held like the other two
        distance.setProgress(250);
        // Setting progress updates the label and the preference at once, with no looper idle in
        // between.
        assertEquals("250m", ((TextView) drone.setting(2, R.id.limit_tv_distance)).getText().toString());
        assertEquals(250, saved.getInt("gps_max_distance", 0));
        // Kept so the protocol chosen by the drone's reply can be told apart by identity.
        BaseProtocol before = drone.activity.flightProtocol;
        assertEquals(250, before.getLimitSettings().distanceLimit);
        SwitchButton novice = (SwitchButton) drone.setting(2, R.id.limit_newer_sb);

        drone.send(HY_LOCATION);
        // Polls until the activity's field points at a different protocol object, meaning the
        // reply caused a new protocol to be chosen.
        CameraTests.waitFor(() -> drone.activity.flightProtocol != before);
        // assertSame requires the very same LimitSettings object, not an equal copy, so later bar
        // changes still reach the protocol in use.
        assertSame(before.getLimitSettings(), drone.activity.flightProtocol.getLimitSettings());
        assertTrue(novice.isEnabled());
        // novice mode: the limits go to 30 / 30 / 20, the bars lock, the drone hears it (modeA bit 6)
        click(novice);
        // One click switches novice mode on in the protocol chosen after the reply.
        assertTrue(drone.activity.flightProtocol.isNoviceMode());
        assertEquals(30, drone.activity.flightProtocol.getLimitSettings().heightLimit);
        // Novice mode also writes its lowered return height, 20, to the saved preferences.
        assertEquals(20, saved.getInt("gps_max_rth", 0));
        assertFalse(distance.isEnabled());
        // The frame begins 0x68 0x0B 0x08 and its next byte is 0x40, which is 1 << 6, bit 6 alone.
        drone.await(d -> LoopbackDrone.contains(d, (byte) 0x68, (byte) 0x0B, (byte) 0x08, (byte) 0x40));
        click(novice);
        assertTrue(distance.isEnabled());
        // A second click unlocks the bars, and the same frame is sent with that byte back to 0x00.
        drone.await(d -> LoopbackDrone.contains(d, (byte) 0x68, (byte) 0x0B, (byte) 0x08, (byte) 0x00));
    }
}
