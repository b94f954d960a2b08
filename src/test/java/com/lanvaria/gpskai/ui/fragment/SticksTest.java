package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The on-screen sticks and the phone's tilt set the four channels; the stick settings apply and are saved. */
@RunWith(RobolectricTestRunner.class)
public class SticksTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;

    @After
    public void tearDown() {
        drone.close();
    }

    /** Moves a stick of the ManualView from its rest by (dx, dy) radii, and lets it go if release. */
    private static void push(View sticks, boolean left, float dx, float dy, boolean release) {
        float radius = Math.min(sticks.getWidth() * 0.15f, sticks.getHeight() * 0.3f);
        float margin = radius * 1.6f;
        float x = left ? margin : sticks.getWidth() - margin;
        float y = sticks.getHeight() - margin;
        long now = SystemClock.uptimeMillis();
        sticks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        sticks.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE,
                x + dx * radius, y + dy * radius, 0));
        if (release) {
            sticks.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP,
                    x + dx * radius, y + dy * radius, 0));
        }
    }

    private static void release(View sticks) {
        long now = SystemClock.uptimeMillis();
        sticks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    /** HyProtocolHandler's state frame holds roll, pitch, throttle and yaw at 3..6. */
    private byte[] sticksSent(int roll, int pitch, int throttle, int yaw) throws Exception {
        return drone.await(d -> d.length >= 17 && d[0] == 0x68 && d[1] == 0x01 && d[3] == (byte) roll
                && d[4] == (byte) pitch && d[5] == (byte) throttle && d[6] == (byte) yaw);
    }

    @Test
    public void rockerSticksSetTheChannelsAsTheHandAndModeSettingsSay() throws Exception {
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION);
        View screen = drone.screen.getView();
        View sticks = screen.findViewById(R.id.manualView);
        click(screen.findViewById(R.id.video_rocker));
        assertEquals(View.VISIBLE, sticks.getVisibility());
        sticksSent(0x80, 0x80, 0x80, 0x80);

        // left hand (the saved default): roll and pitch on the left stick, throttle and yaw on the right
        push(sticks, true, 1, 0, false);
        sticksSent(0xFF, 0x80, 0x80, 0x80);
        release(sticks);
        push(sticks, false, 0, -1, false);
        sticksSent(0x80, 0x80, 0xFF, 0x80);
        release(sticks);
        push(sticks, false, -1, 0, false);
        sticksSent(0x80, 0x80, 0x80, 0x00);
        release(sticks);
        sticksSent(0x80, 0x80, 0x80, 0x80);

        // right hand, saved: roll and pitch move to the right stick
        click(drone.setting(0, R.id.right_mode));
        assertEquals(1, MainApplication.getInstance().getPreferences().getInt("rocker_code", 0));
        push(sticks, false, 0, -1, false);
        sticksSent(0x80, 0xFF, 0x80, 0x80);
        push(sticks, false, 0, -1, true);

        // the classical mode, saved: the throttle stays where it is let go
        click(drone.setting(0, R.id.rocker_mode_1));
        assertEquals(1, MainApplication.getInstance().getPreferences().getInt("rocker_mode_code", 0));
        push(sticks, true, 0, -1, true);
        sticksSent(0x80, 0x80, 0xFF, 0x80);
    }

    @Test
    public void speedLevelsAndThePhonesTiltReachAGpsProtocol2Drone() throws Exception {
        SensorManager sensors = (SensorManager) MainApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        drone = new LoopbackDrone(card.getRoot(), new byte[]{(byte) 0xFF, (byte) 0xFE, 3, 1, 1, 3});
        View screen = drone.screen.getView();
        // GpsProtocol2's stick frame: speed level at 5, roll, pitch and yaw halved at 6..8
        drone.await(d -> d.length >= 15 && d[3] == 1 && d[5] == 7);
        click(drone.setting(0, R.id.speed_mode_0));
        drone.await(d -> d.length >= 15 && d[3] == 1 && d[5] == 5);
        click(drone.setting(0, R.id.speed_mode_2));
        drone.await(d -> d.length >= 15 && d[3] == 1 && d[5] == 10);

        // the motion button: sticks first, motion control on the second press
        click(screen.findViewById(R.id.video_motion));
        click(screen.findViewById(R.id.video_motion));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float g = SensorManager.GRAVITY_EARTH;
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        // the right edge lowered by 30 degrees: full roll
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{-g / 2, 0, g * 0.87f}).build());
        idle(1);
        drone.await(d -> d.length >= 15 && d[3] == 1 && d[6] == 0x7F && d[7] == 0x3F);
    }
}
