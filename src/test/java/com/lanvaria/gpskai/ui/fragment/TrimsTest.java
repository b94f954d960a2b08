package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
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

/**
 * The trims saved last time are restored and sent; a tap on a trim view moves its trim one
 * step, saves it and sends it on its stick (HyProtocolHandler: roll 3, pitch 4, yaw 6 of the state frame).
 */
@RunWith(RobolectricTestRunner.class)
public class TrimsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;

    @After
    public void tearDown() {
        drone.close();
    }

    /** A tap on the upper (or right) half raises the trim, on the other half lowers it. */
    private static void tap(View trim, boolean up) {
        float w = trim.getWidth();
        float h = trim.getHeight();
        float x = w >= h ? (up ? w * 0.75f + 1 : w * 0.25f) : w / 2;
        float y = w >= h ? h / 2 : (up ? h * 0.25f : h * 0.75f + 1);
        long now = SystemClock.uptimeMillis();
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private byte[] trimmed(int roll, int pitch, int yaw) throws Exception {
        return drone.await(d -> d.length >= 17 && d[0] == 0x68 && d[1] == 0x01 && d[3] == (byte) roll
                && d[4] == (byte) pitch && d[5] == (byte) 0x80 && d[6] == (byte) yaw);
    }

    @Test
    public void savedTrimsAreRestoredAndEachTapIsSavedAndSent() throws Exception {
        SharedPreferences saved = MainApplication.getInstance().getPreferences();
        saved.edit().putInt("trim1", 140).putInt("trim2", 120).putInt("trim4", 136).commit();
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION);
        View screen = drone.screen.getView();
        // the trim views take their saved positions a second after the screen is built
        idle(1000);
        trimmed(0x8C, 0x78, 0x88);

        tap(screen.findViewById(R.id.trim_1), true);
        trimmed(0x90, 0x78, 0x88);
        assertEquals(144, saved.getInt("trim1", 0));
        tap(screen.findViewById(R.id.trim_2), false);
        trimmed(0x90, 0x74, 0x88);
        assertEquals(116, saved.getInt("trim2", 0));
        // the third and the fourth view both trim the yaw
        tap(screen.findViewById(R.id.trim_3), false);
        trimmed(0x90, 0x74, 0x84);
        assertEquals(132, saved.getInt("trim4", 0));
        tap(screen.findViewById(R.id.trim_4), true);
        trimmed(0x90, 0x74, 0x8C);
        assertEquals(140, saved.getInt("trim4", 0));

        // in stick mode 2 the first trim view trims the pitch, the second the roll
        click(drone.setting(0, R.id.rocker_mode_2));
        tap(screen.findViewById(R.id.trim_1), true);
        trimmed(0x90, 0x94, 0x8C);
        assertEquals(148, saved.getInt("trim2", 0));
        tap(screen.findViewById(R.id.trim_2), false);
        trimmed(0x70, 0x94, 0x8C);
        assertEquals(112, saved.getInt("trim1", 0));
    }
}
