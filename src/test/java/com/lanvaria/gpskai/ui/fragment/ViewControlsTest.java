package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaController;
import com.lanvaria.gpskai.util.AppUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The live view's picture controls, each as its branch says: camera switch, resolution menu,
 * touch zoom / pan / double-tap reset, filter dialog, VR mode and hiding the controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ViewControlsTest {
    /**
     * Set by each test; tearDown closes it when present.
     */
    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) live.close();
        // A static field that would otherwise stay on for later tests in the same process.
        MainApplication.useSurfaceRecord = false;
    }

    private void startStreaming() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
    }

    /** What the video view draws. */
    private Bitmap picture() {
        // Draws the view at its current size into a new ARGB_8888 bitmap. Zoom, pan, rotation,
        // filter and VR changes all show up in the pixels.
        IjkVideoView view = live.videoView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** An orange frame whose top left quarter is blue. */
    private static byte[] markedFrame() {
        // A 64x48 JPEG: orange (200, 120, 40), with the top-left 32x24 area clipped and filled
        // blue. JPEG compression shifts the colours slightly, so orange() tests ranges rather than
        // exact values.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 32, 24);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The stand-in camera's frames are orange. */
    private static boolean orange(int pixel) {
        // (200, 120, 40) passes with red 200 above 150 and blue 40 below 100. The blue corner and
        // black both fail.
        return Color.red(pixel) > 150 && Color.blue(pixel) < 100;
    }

    @Test
    public void cameraSwitchClosesTheStreamAndOpensItForTheOtherCamera() throws Exception {
        // rear_camera "1" gives the camera a second view to switch to. Without it the switch is
        // refused, as the next test shows.
        MainApplication.getInstance().connectType = 1;
        live = LiveView.start(Map.of("rear_camera", "1"));
        live.sendFramesUntil(() -> live.shows("tcp://"));
        // The first switch sends the first OPEN_PULL_RT_STREAM. The second sends the second
        // OPEN_RT_STREAM, because the stream at start was the first one.
        switchCamera("CLOSE_RT_STREAM", "OPEN_PULL_RT_STREAM", 1, "127.0.0.1(Rear)");
        switchCamera("CLOSE_PULL_RT_STREAM", "OPEN_RT_STREAM", 2, "127.0.0.1(Front)");
    }

    /** The switch closes the shown camera's stream, the camera's close answer opens the other's, which shows and stays. */
    private void switchCamera(String close, String open, int opened, String title) throws Exception {
        // opened is how many messages with the open topic the camera should have received so far.
        // Waiting for that count confirms the close answer led to a new open.
        live.tap(live.view(R.id.video_camera_switch));
        LiveView.idle(400);
        live.awaitReceived(close, 1);
        live.awaitReceived(open, opened);
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() instanceof MediaController);
        // The title names the camera shown.
        assertEquals(title, ((TextView) live.view(R.id.video_gps_mode)).getText().toString());
        // Twenty-five more frames must leave the MediaController renderer in place and the
        // rts_play button hidden, so the switched stream does not drop.
        for (int i = 0; i < 25; i++) live.sendFrame();
        assertTrue(live.videoView().getVideoTextureRenderer() instanceof MediaController);
        assertEquals(View.GONE, live.view(R.id.rts_play).getVisibility());
    }

    @Test
    public void aCameraWithoutARearCameraRefusesTheSwitch() throws Exception {
        live = LiveView.start();
        // No rear_camera setting is passed at start, so the tap only shows a toast.
        live.tap(live.view(R.id.video_camera_switch));
        assertEquals("Have not rear camera!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolutionMenuSizesTheStreamWhenItOpensAgain() throws Exception {
        startStreaming();
        // The menu has three rows; picking the last one sets resolution level 2.
        live.tap(live.view(R.id.adjust_rts_resolution));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup rows = (ViewGroup) menu.getContentView();
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).performClick();
        assertFalse(menu.isShowing());
        assertEquals(2, AppUtil.getResolutionLevel());

        // Closing the stream: the camera's answer opens it again at the size chosen.
        live.tap(live.view(R.id.rts_play));
        // The second OPEN_RT_STREAM is the reopen after rts_play closed the stream. reduce keeps
        // the last match, whose size is 1920x1080.
        live.awaitReceived("OPEN_RT_STREAM", 2);
        CmdInfo open = live.camera.getReceived().stream().filter(c -> c.getTopic().equals("OPEN_RT_STREAM"))
                .reduce((first, second) -> second).get();
        assertEquals("1920", open.getParams().get("w"));
        assertEquals("1080", open.getParams().get("h"));
    }

    /**
     * xy holds x,y pairs, one pair per finger, with finger ids 0, 1, and so on. For example,
     * ACTION_MOVE, 100, 300, 250, 300 moves two fingers. Down time and event time are both now,
     * and the remaining fields are zero or one.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsDragMovesAndDoubleTapPutsThePictureBack() throws Exception {
        startStreaming();
        // A frame with a blue corner, so that moving the picture shows.
        byte[] marked = markedFrame();
        // Frames are sent every 40 ms until pixel (10, 10) is no longer orange, so the blue corner
        // is on screen and later moves can be seen.
        LiveView.every40ms(() -> live.camera.sendVideo(marked), () -> !orange(picture().getPixel(10, 10)));
        View touchArea = live.view(R.id.video_playerview);
        TextView zoom = live.view(R.id.scale_num);
        Bitmap plain = picture();

        // Putting index 1 into the pointer-index bits makes these the second finger's down and up.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointer2Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start 50 px apart and end 150 px apart, a pinch outwards, so the zoom must
        // end above 1.0.
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        touchArea.dispatchTouchEvent(touch(pointer2Down, 100, 300, 150, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 250, 300));
        touchArea.dispatchTouchEvent(touch(pointer2Up, 100, 300, 250, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
        // The zoom text has the form "1.0x"; the x is dropped before parsing.
        float zoomed = Float.parseFloat(zoom.getText().toString().replace("x", ""));
        assertTrue(zoom.getText().toString(), zoomed > 1.0f);
        Bitmap bigger = picture();
        assertFalse(plain.sameAs(bigger));

        // The pause keeps the drag from being joined to the end of the pinch.
        LiveView.idle(400);
        // A drag of 60 px left and 40 px up must move the zoomed picture.
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 260));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 260));
        assertFalse(bigger.sameAs(picture()));

        LiveView.idle(400);
        // Two quick taps at one spot form a double tap. This must bring the zoom back to 1.0x and
        // a picture identical to the unzoomed one.
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
        assertEquals("1.0x", zoom.getText().toString());
        assertTrue(plain.sameAs(picture()));
    }

    @Test
    public void rotateButtonLetsAOneFingerTurnRotateThePictureUntilPressedAgain() throws Exception {
        live = LiveView.start();
        View touchArea = live.view(R.id.video_playerview);
        // This point is 100 px right of and below the screen centre. The finger goes down straight
        // below the centre at (x - 100, y) and moves there: a turn of 45 degrees around the
        // centre.
        float x = MainApplication.screenWidth / 2 + 100, y = MainApplication.screenHeight / 2 + 100;
        live.tap(live.view(R.id.video_rotate));
        // the picture turns to the finger's angle around the screen's centre
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 100, y));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals(45f, live.videoView().getRotation(), 0.01f);

        // rotate mode off: a one-finger move pans, the angle stays (no double tap: more than 300 ms later)
        live.tap(live.view(R.id.video_rotate));
        // More than 300 ms, so this touch is not counted as the second tap of a double tap.
        Thread.sleep(350);
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 100, y));
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 100, y));
        // With rotate mode off the same kind of move pans, and the angle stays at 45.
        assertEquals(45f, live.videoView().getRotation(), 0.01f);
    }

    @Test
    public void inRotateModeALongPressTurnsThePictureUpright() throws Exception {
        live = LiveView.start();
        View touchArea = live.view(R.id.video_playerview);
        live.tap(live.view(R.id.video_rotate));
        // a finger held still on the left half, longer than a long press: the picture turns to 180
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        // Both the main looper clock and real time are moved past the long-press timeout, before
        // the finger lifts.
        LiveView.idle(ViewConfiguration.getLongPressTimeout() + 100);
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 100);
        touchArea.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
        assertEquals(180f, live.videoView().getRotation(), 0.01f);
    }

    @Test
    public void filterDialogFiltersThePicture() throws Exception {
        // Turned on before the view starts; tearDown turns it back off.
        MainApplication.useSurfaceRecord = true;
        startStreaming();
        Bitmap before = picture();
        int center = before.getPixel(before.getWidth() / 2, before.getHeight() / 2);
        assertTrue(orange(center));

        // Black and white leaves the three channels within 8 of one another.
        int grey = filtered(1);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 8);
        assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 8);
        // sepia: orange stays warm, red over green over blue
        int sepia = filtered(2);
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
        // negative: orange turns blue
        int negative = filtered(3);
        // The negative of (200, 120, 40) is (55, 135, 215), so blue is above 180 and red below 80.
        assertTrue(Color.blue(negative) > 180 && Color.red(negative) < 80);
    }

    /** The centre of the picture once the filter dialog's item (named as in the list) is picked. */
    private int filtered(int item) {
        // Checks that the list item has the expected label before picking it, then samples the
        // picture's centre.
        live.tap(live.view(R.id.video_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(new String[]{"None", "Black and white", "Sepia", "Negative"}[item],
                dialog.getListView().getAdapter().getItem(item).toString());
        dialog.getListView().performItemClick(null, item, item);
        LiveView.idle(0);
        Bitmap picture = picture();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void vrModeShowsThePictureOnceForEachEye() throws Exception {
        startStreaming();
        Bitmap plain = picture();
        int w = plain.getWidth(), h = plain.getHeight();
        assertTrue(orange(plain.getPixel(w / 4, h / 8)));

        // Each eye's picture is half the size, in the middle of its half of the view.
        live.tap(live.view(R.id.video_vr));
        Bitmap twice = picture();
        assertTrue(orange(twice.getPixel(w / 4, h / 2)));
        assertTrue(orange(twice.getPixel(3 * w / 4, h / 2)));
        assertEquals(Color.BLACK, twice.getPixel(w / 4, h / 8));
        assertEquals(Color.BLACK, twice.getPixel(3 * w / 4, h / 8));

        live.tap(live.view(R.id.video_vr));
        // A second tap must give back exactly the plain picture.
        assertTrue(plain.sameAs(picture()));
    }

    @Test
    public void hideUiLeavesTheControlPanelAndBringsTheBarsBack() throws Exception {
        live = LiveView.start();
        // Hiding the controls leaves only the control panel. The top bar and the function bar
        // become INVISIBLE rather than GONE.
        live.tap(live.view(R.id.video_pastime));
        assertEquals(View.VISIBLE, live.view(R.id.video_control_panel).getVisibility());
        assertEquals(View.INVISIBLE, live.view(R.id.linear_top).getVisibility());
        assertEquals(View.INVISIBLE, live.view(R.id.video_func_ll).getVisibility());

        live.tap(live.view(R.id.video_exit_pastime));
        assertEquals(View.INVISIBLE, live.view(R.id.video_control_panel).getVisibility());
        assertEquals(View.VISIBLE, live.view(R.id.linear_top).getVisibility());
        assertEquals(View.VISIBLE, live.view(R.id.video_func_ll).getVisibility());
    }
}
