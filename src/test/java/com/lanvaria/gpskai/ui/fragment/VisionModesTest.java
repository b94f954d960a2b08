package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.widget.SwitchButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Vision modes on the live view: tracking from the round menu and palm control from the gesture
 * switch follow what moves in the camera's frames, draw it, show the follow panel and set the
 * drone's tracking bits with the throttle capped; obstacle avoidance sets the drone's mode. Leaving
 * a mode stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisionModesTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;
    private int step;

    /** A camera that reports tracking (video follow), gesture and obstacle avoidance. */
    static final Map<String, String> VISION = Map.of("video_follow", "1", "gesture", "1", "obstacle_avoidance", "1");

    private void start(Map<String, String> description) throws Exception {
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION, false, description);
        screen = drone.screen.getView();
    }

    @After
    public void tearDown() {
        drone.close();
    }

    /** The camera's next frame: a white square on black, one pixel further right than the last. */
    private void movingFrame() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        int x = 4 + step++ % 40;
        new Canvas(frame).drawRect(x, 16, x + 16, 32, white);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        StandInCamera.running().sendVideo(out.toByteArray());
    }

    /** The state frame (0x68 0x01): statusA at 8 holds tracking (0x60), the throttle is at 5. */
    static void trackingSent(LoopbackDrone drone, boolean on, int throttle) throws Exception {
        drone.await(d -> d.length >= 17 && d[0] == 0x68 && d[1] == 0x01
                && ((d[8] & 0x60) == 0x60) == on && (d[5] & 0xFF) == throttle);
    }

    /** The status frame (0x68 0x0B, length 8): obstacle avoidance is modeA's bit 7, the byte after. */
    static void obstacleSent(LoopbackDrone drone, boolean on) throws Exception {
        drone.await(d -> {
            int at = LoopbackDrone.indexOf(d, (byte) 0x68, (byte) 0x0B, (byte) 0x08);
            return at >= 0 && at + 3 < d.length && ((d[at + 3] & 0x80) != 0) == on;
        });
    }

    /** The green pixels of the tracking overlay (the target's box). */
    private int greenPixels() {
        View overlay = screen.findViewById(R.id.rect_view);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int green = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) == Color.GREEN) green++;
            }
        }
        return green;
    }

    @Test
    public void aCameraWithoutVisionLeavesItsItemsNotAvailable() throws Exception {
        start(Map.of());
        for (int item : new int[]{3, 6, 7}) {
            ShadowToast.reset();
            drone.tapMenu(item);
            assertEquals(drone.activity.getString(R.string.func_empty), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, drone.setting(0, R.id.plane_bizhang).getVisibility());
    }

    @Test
    public void trackingFollowsTheMovingTargetWithTheThrottleCappedUntilItIsLeft() throws Exception {
        start(VISION);
        // the throttle stick held up (right stick, left-hand mode)
        click(screen.findViewById(R.id.video_rocker));
        View sticks = screen.findViewById(R.id.manualView);
        float radius = Math.min(sticks.getWidth() * 0.15f, sticks.getHeight() * 0.3f);
        float x = sticks.getWidth() - radius * 1.6f, y = sticks.getHeight() - radius * 1.6f;
        long now = SystemClock.uptimeMillis();
        sticks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        sticks.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y - radius, 0));
        trackingSent(drone, false, 0xFF);
        // the follow panel shows while the camera controls are hidden (the full-screen control panel)
        click(screen.findViewById(R.id.video_pastime));

        drone.tapMenu(6);
        assertEquals(drone.activity.getString(R.string.start_vision), ShadowToast.getTextOfLatestToast());
        View overlay = screen.findViewById(R.id.rect_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View followPanel = screen.findViewById(R.id.tip_bizhang);
        LiveView.every40ms(this::movingFrame, () -> followPanel.getVisibility() == View.VISIBLE);
        assertTrue(greenPixels() > 0);
        assertTrue(drone.activity.tracking);
        trackingSent(drone, true, 0x80);

        // a locked target keeps the menu's vision item from restarting; palm control's item ends the mode
        for (int i = 0; i < 6; i++) movingFrame();
        drone.tapMenu(6);
        assertEquals(drone.activity.getString(R.string.bizhang_tip), ShadowToast.getTextOfLatestToast());
        drone.tapMenu(7);
        assertEquals(View.GONE, overlay.getVisibility());
        trackingSent(drone, false, 0x80);
        idle(4000);
        assertEquals(View.GONE, followPanel.getVisibility());
    }

    @Test
    public void gestureAndObstacleSwitchesStartTheirModesAndExcludeEachOther() throws Exception {
        start(VISION);
        switchesStartTheirModesAndExcludeEachOther(drone, this::movingFrame);
    }

    /** The palm and obstacle switches, on either live view; movingFrame sends the camera's next frame. */
    static void switchesStartTheirModesAndExcludeEachOther(LoopbackDrone drone, Runnable movingFrame) throws Exception {
        SwitchButton gesture = (SwitchButton) drone.setting(1, R.id.pv_gesture_sb);
        SwitchButton obstacle = (SwitchButton) drone.setting(0, R.id.plane_bizhang_sb);
        assertEquals(View.VISIBLE, drone.setting(0, R.id.plane_bizhang).getVisibility());
        // palm control: the moving hand is taken as the target
        gesture.setChecked(true);
        assertFalse(obstacle.isEnabled());
        LiveView.every40ms(movingFrame, () -> drone.activity.tracking);
        trackingSent(drone, true, 0x80);
        gesture.setChecked(false);
        trackingSent(drone, false, 0x80);
        assertTrue(obstacle.isEnabled());
        assertEquals(View.GONE, drone.view().findViewById(R.id.rect_view).getVisibility());

        // obstacle avoidance: the drone's mode (status frame 0x68 0x0B, modeA bit 7)
        obstacle.setChecked(true);
        assertFalse(gesture.isEnabled());
        obstacleSent(drone, true);
        obstacle.setChecked(false);
        assertTrue(gesture.isEnabled());
        obstacleSent(drone, false);

        // the round menu's obstacle item turns it on and off as well
        drone.tapMenu(3);
        assertEquals(drone.activity.getString(R.string.start_bizhang), ShadowToast.getTextOfLatestToast());
        obstacleSent(drone, true);
        drone.tapMenu(3);
        assertEquals(drone.activity.getString(R.string.stop_bizhang), ShadowToast.getTextOfLatestToast());
        obstacleSent(drone, false);
    }
}
