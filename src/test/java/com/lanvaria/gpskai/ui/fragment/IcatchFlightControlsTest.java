/*
 * Flies a loopback drone from the iCatch live view and reads the frames the app sends back. start
 * builds the LoopbackDrone, and sticks waits for a state frame with given roll, pitch, throttle
 * and yaw bytes. touch sends raw MotionEvents to views that read coordinates rather than clicks.
 * Several tests reuse helpers from FlightCommandsTest, such as state, sentThenCleared and the
 * HY_LOCATION reply. The drone is closed after each test.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.hy;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.sentThenCleared;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The iCatch camera's live view flies a HyProtocolHandler drone as the other
 * live view does: sticks and trims in its state frame (roll 3, pitch 4, throttle 5, yaw 6), one-shot
 * commands as pulses in statusB (byte 9, cleared by 2577), the gimbal in statusC (byte 10); the
 * limit bars and novice mode in the protocol's one holder.
 */
@RunWith(RobolectricTestRunner.class)
public class IcatchFlightControlsTest {
    /**
     * Its root is handed to LoopbackDrone as the card folder, so files a test writes go to a fresh
     * folder that is removed afterwards.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;

    @After
    public void tearDown() {
        drone.close();
    }

    /**
     * firstReply is the frame the drone answers with first; null starts without one.
     */
    private void start(byte[] firstReply) throws Exception {
        drone = new LoopbackDrone(card.getRoot(), firstReply, true);
        screen = drone.view();
    }

    /**
     * The casts matter: sent bytes are signed, so 0x8C compared as an int against d[3] would never
     * match.
     */
    private byte[] sticks(int roll, int pitch, int throttle, int yaw) throws Exception {
        return drone.await(d -> state(d) && d[3] == (byte) roll && d[4] == (byte) pitch
                && d[5] == (byte) throttle && d[6] == (byte) yaw);
    }

    /**
     * The down time and event time are the same, and there is no meta state, which is enough for
     * the views that read only action and position.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void sticksAndTrimsSetTheChannels() throws Exception {
        SharedPreferences saved = MainApplication.getInstance().getPreferences();
        // 140 is 0x8C, the roll byte expected once the trim is restored.
        saved.edit().putInt("trim1", 140).commit();
        SensorManager sensors = (SensorManager) MainApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default; the motion-control part below needs one to
        // register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(HY_LOCATION);
        // the saved trim is restored a second after the screen is built
        idle(1000);
        sticks(0x8C, 0x80, 0x80, 0x80);
        View trim = screen.findViewById(R.id.trim_1);
        // A press just past three quarters of the trim bar's width raises roll by 4 per tap: 0x8C
        // becomes 0x90, and the saved value becomes 144.
        touch(trim, MotionEvent.ACTION_DOWN, trim.getWidth() * 0.75f + 1, trim.getHeight() / 2f);
        touch(trim, MotionEvent.ACTION_UP, trim.getWidth() * 0.75f + 1, trim.getHeight() / 2f);
        sticks(0x90, 0x80, 0x80, 0x80);
        assertEquals(144, saved.getInt("trim1", 0));

        // the round menu's stick item shows the sticks: the left one moved fully right is full roll
        View manual = screen.findViewById(R.id.manualView);
        drone.tapMenu(4);
        assertEquals(View.VISIBLE, manual.getVisibility());
        // Left stick geometry: its centre is at 1.6 radii from the left and bottom edges, and the
        // radius is the smaller of 15% of the width and 30% of the height. Moving one radius right
        // from the centre is full deflection, 0xFF.
        float radius = Math.min(manual.getWidth() * 0.15f, manual.getHeight() * 0.3f);
        float x = radius * 1.6f;
        float y = manual.getHeight() - radius * 1.6f;
        touch(manual, MotionEvent.ACTION_DOWN, x, y);
        touch(manual, MotionEvent.ACTION_MOVE, x + radius, y);
        sticks(0xFF, 0x80, 0x80, 0x80);
        // Cancelling the touch springs the stick back to the trimmed centre 0x90, not 0x80.
        touch(manual, MotionEvent.ACTION_CANCEL, 0, 0);
        sticks(0x90, 0x80, 0x80, 0x80);

        // the motion button: the phone's tilt drives roll and pitch; the right edge 30 degrees down is full roll
        click(screen.findViewById(R.id.video_motion));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float g = SensorManager.GRAVITY_EARTH;
        // The first reading is the phone lying flat, the reference for tilt. The second is about
        // 30 degrees down on the right edge, since sin 30 is 0.5 and cos 30 is about 0.87, which
        // gives full roll.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{-g / 2, 0, g * 0.87f}).build());
        sticks(0xFF, 0x80, 0x80, 0x80);
    }

    @Test
    public void commandsGoOutOnceAndAreCleared() throws Exception {
        start(HY_LOCATION);
        FlightCommandsTest.takeOffThenLand(drone);
        // GPS mode cannot change while flying
        View lock = screen.findViewById(R.id.video_lock);
        // The icon's resource id is compared before and after the click; an unchanged icon means
        // the mode did not switch.
        int lockIcon = shadowOf(((ImageView) lock).getDrawable()).getCreatedFromResId();
        click(lock);
        assertEquals(lockIcon, shadowOf(((ImageView) lock).getDrawable()).getCreatedFromResId());

        // the stop button (返航 on this screen) shows it until 2577
        View stop = screen.findViewById(R.id.video_stop);
        click(stop);
        assertTrue(stop.isSelected());
        // 0x08 is sent in statusB and then cleared, and the button's selected state lasts only
        // that long.
        sentThenCleared(drone, 0x08);
        assertFalse(stop.isSelected());

        // headless from the round menu
        drone.tapMenu(5);
        assertEquals(drone.activity.getString(R.string.start_headless), ShadowToast.getTextOfLatestToast());
        // Headless uses bit 0x10 of the same pulse byte.
        sentThenCleared(drone, 0x10);
    }

    @Test
    public void calibrationsAndTheGimbalGoOutAndAreCleared() throws Exception {
        start(HY_LOCATION);
        // Page 2 of the settings pager holds the calibration buttons; the two calibrations use
        // bits 0x20 and 0x40.
        click(drone.setting(2, R.id.cali_ins_btn));
        sentThenCleared(drone, 0x20);
        // the compass: the command, and the dialog that shows the steps the drone reports
        click(drone.setting(2, R.id.cali_mag_btn));
        sentThenCleared(drone, 0x40);
        DialogFragment cali = (DialogFragment) drone.activity.getSupportFragmentManager().findFragmentByTag("calibration");
        assertNotNull(cali);
        // The two replies differ only in one byte, 0xFF then 0xBF, which clears bit 0x40; after
        // that change the dialog's step text reads the compass-x step.
        drone.send(hy(0x8B, 0, 0, 0, 0, 0, 0, 0xFF, 0x00, 0x28, 0x08, 0x00, 0x28, 0, 0));
        drone.send(hy(0x8B, 0, 0, 0, 0, 0, 0, 0xBF, 0x00, 0x28, 0x08, 0x00, 0x28, 0, 0));
        CameraTests.waitFor(() -> drone.activity.getString(R.string.gps_cali_compass_x)
                .contentEquals(((TextView) cali.getDialog().findViewById(R.id.cali_mag_step)).getText()));

        FlightCommandsTest.gimbalTiltsThenSpringsBack(drone);
    }

    @Test
    public void limitBarsAndNoviceModeShareTheProtocolsHolder() throws Exception {
        SharedPreferences saved = MainApplication.getInstance().getPreferences();
        // Saved limits are read back into the bars when the screen is built.
        saved.edit().putInt("gps_max_height", 60).putInt("gps_max_distance", 200).putInt("gps_max_rth", 40).commit();
        start(null);
        SeekBar height = (SeekBar) drone.setting(2, R.id.limit_seekbar_height);
        SeekBar distance = (SeekBar) drone.setting(2, R.id.limit_seekbar_distance);
        assertEquals(60, height.getProgress());
        assertEquals(200, distance.getProgress());
        assertEquals(40, ((SeekBar) drone.setting(2, R.id.limit_seekbar_rth)).getProgress());

        // a bar writes the holder and its text; under 15 counts as 15
        distance.setProgress(250);
        assertEquals("250m", ((TextView) drone.setting(2, R.id.limit_tv_distance)).getText().toString());
        // Worked case: 5 is raised to 15, both in the label and in the holder's heightLimit.
        height.setProgress(5);
        assertEquals("15m", ((TextView) drone.setting(2, R.id.limit_tv_height)).getText().toString());
        BaseProtocol before = drone.activity.flightProtocol;
        assertEquals(250, before.getLimitSettings().distanceLimit);
        assertEquals(15, before.getLimitSettings().heightLimit);

        drone.send(HY_LOCATION);
        // A location reply makes the activity choose a new protocol object, which the loop waits
        // for.
        CameraTests.waitFor(() -> drone.activity.flightProtocol != before);
        // The new protocol takes over the same LimitSettings instance, so limits set before the
        // swap are not lost.
        assertSame(before.getLimitSettings(), drone.activity.flightProtocol.getLimitSettings());
        // novice mode: 30 / 30 / 20, the bars lock, the chosen protocol sends it (modeA bit 6)
        SwitchButton novice = (SwitchButton) drone.setting(2, R.id.limit_newer_sb);
        click(novice);
        assertTrue(drone.activity.flightProtocol.isNoviceMode());
        // Novice mode overwrites the holder with fixed limits and disables the bars until it is
        // switched off.
        assertEquals(30, drone.activity.flightProtocol.getLimitSettings().distanceLimit);
        assertEquals(20, drone.activity.flightProtocol.getLimitSettings().rthHeight);
        assertFalse(distance.isEnabled());
        // The sent frame carries modeA with bit 0x40 set, then clear again after the second click.
        drone.await(d -> LoopbackDrone.contains(d, (byte) 0x68, (byte) 0x0B, (byte) 0x08, (byte) 0x40));
        click(novice);
        assertTrue(distance.isEnabled());
        drone.await(d -> LoopbackDrone.contains(d, (byte) 0x68, (byte) 0x0B, (byte) 0x08, (byte) 0x00));
    }

    @Test
    public void roundMenusHideItemHidesThePanels() throws Exception {
        start(null);
        // the hide item: inner item 0, above the centre
        drone.tapInnerMenu(0);
        assertEquals(View.GONE, screen.findViewById(R.id.circle_image_view).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linear_top).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.video_func_ll).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.video_func_ll_lelt).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.relativelayout_small).getVisibility());
    }
}
