package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.hy;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.dialog.TakeoffLandDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The live view's one-shot commands reach a HyProtocolHandler drone as pulses in its state
 * frame (statusB, byte 9; the gimbal in statusC, byte 10), and message 2577 clears them a second later.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightCommandsTest {
    /** The drone's position report (0x8C): its first reply chooses HyProtocolHandler. */
    static final byte[] HY_LOCATION = hy(0x8C, 0xBF, 0x22, 0xF1, 0x43, 0xC2, 0xCE, 0x6F, 0x0D, 0xE2, 0x24, 0x4D, 0x5A, 0xF1);

    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;

    @Before
    public void setUp() throws Exception {
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION);
        screen = drone.screen.getView();
    }

    @After
    public void tearDown() {
        drone.close();
    }

    static boolean state(byte[] d) {
        return d.length >= 17 && d[0] == 0x68 && d[1] == 0x01;
    }

    /** The pulse reaches the drone; 2577, a second later, clears it. */
    static void sentThenCleared(LoopbackDrone drone, int statusB) throws Exception {
        drone.await(d -> state(d) && (d[9] & 0xFF) == statusB);
        idle(1000);
        drone.await(d -> state(d) && d[9] == 0);
    }

    /** Take-off needs GPS mode first; then take-off and, once the drone reports it, landing go out once and are cleared. */
    static void takeOffThenLand(LoopbackDrone drone) throws Exception {
        View screen = drone.view();
        click(screen.findViewById(R.id.video_fly));
        assertEquals(drone.activity.getString(R.string.gps_unlock_msg), ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.video_lock));
        sentThenCleared(drone, 0x04);

        click(screen.findViewById(R.id.video_fly));
        TakeoffLandDialog dialog = (TakeoffLandDialog) ShadowDialog.getLatestDialog();
        assertEquals(drone.activity.getString(R.string.take_off), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sentThenCleared(drone, 0x01);

        // the drone reports the take-off: the next confirmation lands
        drone.send(hy(0x8B, 0, 0, 0, 0, 0, 0, 0xFF, 0x00, 0x28, 0x08, 0x00, 0x28, 0, 0));
        drone.send(hy(0x8B, 0, 0, 0, 0, 0, 0, 0xFF, 0x00, 0x28, 0x08, 0x80, 0x28, 0, 0));
        drone.await(d -> state(d) && drone.activity.takeoffState == 1);
        idle(100);
        click(screen.findViewById(R.id.video_fly));
        dialog = (TakeoffLandDialog) ShadowDialog.getLatestDialog();
        assertEquals(drone.activity.getString(R.string.con_land), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sentThenCleared(drone, 0x02);
    }

    /** The gimbal button shows its bar: below 50 tilts for one frame, then it springs back to 50. */
    static SeekBar gimbalTiltsThenSpringsBack(LoopbackDrone drone) throws Exception {
        View screen = drone.view();
        click(screen.findViewById(R.id.video_yuntai));
        SeekBar pitch = screen.findViewById(R.id.gps_yun_pitch);
        assertTrue(pitch.isShown());
        pitch.setProgress(20);
        drone.await(d -> state(d) && d[10] == 0x40);
        drone.await(d -> state(d) && d[10] == 0);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        assertEquals(50, pitch.getProgress());
        return pitch;
    }

    @Test
    public void gpsLockTakeOffLandStopAndHeadlessGoOutOnceAndAreCleared() throws Exception {
        takeOffThenLand(drone);
        // GPS mode cannot change while flying
        click(screen.findViewById(R.id.video_lock));
        assertEquals(R.mipmap.btn_unlock, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.video_lock))
                .getDrawable()).getCreatedFromResId());

        // emergency stop, once confirmed; the button shows it until 2577
        View stop = screen.findViewById(R.id.video_stop);
        click(stop);
        DialogFragment confirm = (DialogFragment) drone.activity.getSupportFragmentManager().findFragmentByTag("Stop_Tips");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(stop.isSelected());
        sentThenCleared(drone, 0x08);
        assertFalse(stop.isSelected());

        // headless from the round menu toggles the drone's mode
        drone.tapMenu(5);
        assertEquals(drone.activity.getString(R.string.start_headless), ShadowToast.getTextOfLatestToast());
        sentThenCleared(drone, 0x10);
    }

    @Test
    public void calibrationsAndTheGimbalGoOutAndAreCleared() throws Exception {
        click(drone.setting(2, R.id.cali_ins_btn));
        sentThenCleared(drone, 0x20);
        // the gyro has no command in this protocol: nothing is sent
        click(drone.setting(2, R.id.cali_gyro_btn));
        drone.await(d -> state(d) && d[9] == 0);
        // the compass: the command and the dialog that follows its steps
        click(drone.setting(2, R.id.cali_mag_btn));
        assertNotNull(drone.activity.getSupportFragmentManager().findFragmentByTag("calibration"));
        sentThenCleared(drone, 0x40);

        SeekBar pitch = gimbalTiltsThenSpringsBack(drone);
        // a move after the hold (message 2582, 200 ms after the last send) goes out again
        idle(300);
        pitch.setProgress(80);
        drone.await(d -> state(d) && d[10] == (byte) 0x80);
    }
}
