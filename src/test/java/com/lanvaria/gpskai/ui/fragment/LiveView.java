package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jieli.camera.StandInCamera;
import com.lanvaria.core.storage.RecorderManager;
import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.video.record.IdleRecordingState;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.lanvaria.sdk.camera.device.CameraManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the live view's tests: the app started as AppStartTest does, on tab_device, with the
 * stand-in camera on loopback (or none), taps as a user makes them, and the camera's frames.
 */
final class LiveView {
    final StandInCamera camera;
    /** The iCatch stand-in camera, when the app was started in iCatch mode (then camera is null). */
    final com.icatchtek.camera.StandInCamera icatch;
    final MainActivity activity;

    private LiveView(StandInCamera camera, MainActivity activity) {
        this(camera, null, activity);
    }

    private LiveView(StandInCamera camera, com.icatchtek.camera.StandInCamera icatch, MainActivity activity) {
        this.camera = camera;
        this.icatch = icatch;
        this.activity = activity;
    }

    /** Starts the stand-in camera on loopback (with no card), then the app. */
    static LiveView start() throws Exception {
        return start(Map.of());
    }

    /** As start(), with the camera describing itself so (see MainApplication.setDeviceDescription). */
    static LiveView start(Map<String, String> description) throws Exception {
        StandInCamera camera = CameraTests.startCamera(null);
        camera.setDescription(description);
        return new LiveView(camera, launch());
    }

    /** Starts the iCatch stand-in camera on loopback (with no card folder), then the app in iCatch mode. */
    static LiveView startIcatch() throws Exception {
        return startIcatch(CameraTests.startIcatchCamera(null));
    }

    /**
     * Starts the app with the iCatch camera started by CameraTests.startIcatchCamera and chooses it in
     * the device list: VideoIcatchFragment opens the camera and starts its preview.
     */
    static LiveView startIcatch(com.icatchtek.camera.StandInCamera icatch) throws Exception {
        LiveView live = new LiveView(null, icatch, launch());
        CameraTests.waitFor(icatch::isPreviewing);
        return live;
    }

    /**
     * AppStartTest.launch(), with the fast-click guard's memory of an earlier test's tap cleared and
     * the stream's relay on a free port, then the camera chosen in the device list.
     */
    private static MainActivity launch() throws Exception {
        Field clicked = AppUtil.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
        try (ServerSocket free = new ServerSocket(0)) {
            MainApplication.getInstance().getPreferences().edit()
                    .putInt(MainApplication.KEY_RELAY_PORT, free.getLocalPort()).commit();
        }
        MainActivity activity = AppStartTest.launch();
        AppStartTest.openCamera(activity);
        idle(0);
        return activity;
    }

    VideoFragment fragment() {
        return (VideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    VideoIcatchFragment icatchFragment() {
        return (VideoIcatchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends View> T view(int id) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    IjkVideoView videoView() {
        return view(R.id.video_view);
    }

    /** A tap as a user makes it, more than the fast-click guards (500 ms) after the last one. */
    void tap(View view) {
        idle(600);
        view.performClick();
        idle(0);
    }

    /** Runs the main looper for this long of its clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The camera sends its frame, a still scene, every 40 ms of the clock until done holds. */
    void sendFramesUntil(BooleanSupplier done) throws InterruptedException {
        every40ms(this::sendFrame, done);
    }

    /** The camera sends one frame. */
    void sendFrame() {
        if (camera != null) camera.sendVideo(camera.getJpeg());
        else icatch.sendFrame();
    }

    /** Runs step, then 40 ms of the main looper's clock, until done holds (at most 20 s of real time). */
    static void every40ms(Runnable step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step.run();
            idle(40);
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A value of the video view's HUD: 0 the frame's size, 1 the picture's, 2 the frame rate, 3 the
     * source (the stream's address, or "frames handed in"). It is filled once a second of frames.
     */
    String hud(int row) {
        TableLayout table = view(R.id.hud_view);
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    /** Whether the video view shows the stand-in camera's 64x48 frames from the source. */
    boolean shows(String source) {
        return "64x48".equals(hud(0)) && hud(3).startsWith(source);
    }

    /** A small JPEG, as cameras send their frames. */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** How many commands of the topic the camera received so far. */
    long received(String topic) {
        return camera.getReceivedTopics().stream().filter(topic::equals).count();
    }

    /** Waits until the camera has received count commands of the topic (the client sends on its own thread). */
    void awaitReceived(String topic, int count) throws InterruptedException {
        CameraTests.waitFor(() -> received(topic) >= count);
        assertEquals(count, received(topic));
    }

    /** The dialog fragment shown under the tag, or null. */
    DialogFragment dialog(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    /** Leaves the screen (the fragment stops and is destroyed), then stops the camera and the links. */
    void close() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        idle(0);
        if (camera != null) camera.stop();
        if (icatch != null) {
            icatch.stop();
            CameraManager.getInstance().setCurrentDevice(null);
        }
        ControlClient.getInstance().release();
        RecorderManager.release();
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
    }
}
