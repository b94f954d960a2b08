/*
 * Starts MainActivity from the launcher intent with a fake camera on loopback, then checks the
 * first screen, the device list, the live view that opens when a camera is tapped, and fragment
 * reuse. launch resets state that Robolectric carries over between tests, writes loopback
 * addresses into the app's preferences, and runs the activity through setup. openCamera taps the
 * first listed camera and waits until the container shows something other than the device list.
 * One test draws the window into target/start-screen.png and prints the visible texts. tearDown
 * releases ControlClient's single instance after each test.
 */
package com.lanvaria.gpskai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.fragment.DeviceListFragment;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.StoragePaths;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's start, as a phone does it: the launcher intent opens MainActivity. Run alone, it is the
 * README's start command: it writes target/start-screen.png and prints the first screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    /** Starts the app as a phone does, with the drone and the camera stream on loopback. */
    public static MainActivity launch(int dronePort) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must run before MainApplication's preferences and storage are used, so the app sees a
        // fresh process.
        resetProcess();
        SharedPreferences prefs = MainApplication.getInstance().getPreferences();
        prefs.edit()
                .putString(MainApplication.KEY_DRONE_ADDRESS, "127.0.0.2")
                .putInt(MainApplication.KEY_DRONE_PORT, dronePort)
                .putString(MainApplication.KEY_STREAM_ADDRESS, "127.0.0.1")
                .putString(MainApplication.KEY_CAMERA_ADDRESS,
                        prefs.getString(MainApplication.KEY_CAMERA_ADDRESS, CameraTests.LOOPBACK)).commit();
        // Resolving the launcher intent checks that the manifest really marks MainActivity, or a
        // subclass, as the entry point.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", intent);
        Class<? extends MainActivity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(type, intent);
        // setup() runs create, start, postCreate, resume and visible, as a real launch does.
        return controller.setup().get();
    }

    /** Taps the camera the device tab's list shows first, as a user chooses it: its live view opens once it has described itself. */
    public static void openCamera(MainActivity activity) throws InterruptedException {
        ListView cameras = activity.findViewById(R.id.device_list);
        // Taps the first row the list shows, position 0.
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        // Returns once any other fragment has replaced DeviceListFragment in the container.
        CameraTests.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DeviceListFragment));
    }

    /**
     * What a phone's process starts with, and Robolectric keeps from the test before: the app's folders
     * were set when StoragePaths first loaded, in that test's storage, so the storage is put there again and
     * the FileProvider forgets what it saw; and no tap has been made yet.
     */
    static void resetProcess() throws Exception {
        // External storage is set to the parent of rootDir, so folders fixed in an earlier test
        // point into storage again.
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.rootDir).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private static, so reflection is needed to clear FileProvider's cached roots.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field clicked = AppUtil.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        // AppUtil.clicked is reset so the first tap in a test counts.
        clicked.setBoolean(null, false);
    }

    /** Starts the app with the drone on a port that is free: the socket that found it is closed first. */
    public static MainActivity launch() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket closes before launch, so the app can
        // bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        return launch(port);
    }

    @After
    public void tearDown() {
        // Releases the client that the launch created.
        ControlClient.getInstance().release();
    }

    @Test
    public void launcherOpensMainActivityWithContainerAndTabs() throws Exception {
        // Started before launch so the device tab lists the camera on first show.
        StandInCamera camera = CameraTests.startCamera(null);
        try {
            MainActivity activity = launch();
            assertNotNull(activity.findViewById(R.id.container));
            BottomBar bottomBar = activity.findViewById(R.id.bottomBar);
            // The device tab is at position 0, so Gallery is 1 and Me is 2.
            assertEquals(1, bottomBar.findPositionForTabWithId(R.id.tab_gallery));
            assertEquals(2, bottomBar.findPositionForTabWithId(R.id.tab_me));
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("Device list texts: " + texts);
            // The texts include the camera's address, which shows the list found it.
            assertTrue(texts.containsAll(List.of("Cameras", CameraTests.LOOPBACK, "Device", "Gallery", "Me")));

            openCamera(activity);
            // Sends a frame so the live view has a picture before the window is drawn.
            camera.sendVideo(camera.getJpeg());
            // Gives the main looper 500 ms of fake time for the frame to be displayed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View root = activity.getWindow().getDecorView();
            // Drawn at the window's size from the w360dp-h640dp qualifier.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative to the working directory; the run needs a target folder there.
            File shot = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            texts.clear();
            collectTexts(root, texts);
            System.out.println("Screenshot: " + shot.getAbsolutePath());
            System.out.println("Screen texts: " + texts);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoFragment);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void deviceTabListsTheCameraWhoseTapOpensItsLiveView() throws Exception {
        // no camera: the empty list
        MainActivity activity = launch();
        ListView cameras = activity.findViewById(R.id.device_list);
        assertEquals(0, cameras.getCount());
        assertTrue(activity.findViewById(R.id.device_list_empty).isShown());

        // the camera comes; the device tab chosen again lists it, and a tap opens its live view
        StandInCamera camera = CameraTests.startCamera(null);
        try {
            activity.findViewById(R.id.tab_gallery).performClick();
            // Switching away and back makes the device tab list cameras again, now including the
            // new one.
            activity.findViewById(R.id.tab_device).performClick();
            // Runs the work that the tab switch posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            cameras = activity.findViewById(R.id.device_list);
            assertEquals(1, cameras.getCount());
            assertEquals(CameraTests.LOOPBACK, cameras.getItemAtPosition(0));
            openCamera(activity);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertTrue(shown instanceof VideoFragment);
            // Opening a camera from this list leaves cameraMode at 0.
            assertEquals(0, MainApplication.getInstance().cameraMode);
            assertTrue(shown.getView().findViewById(R.id.video_view) instanceof IjkVideoView);
            assertTrue(shown.getView().findViewById(R.id.manualView) instanceof ManualView);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void showFragmentReusesTaggedFragmentAndBackReturns() throws Exception {
        MainActivity activity = launch();
        BaseFragment first = new BaseFragment();
        // executePendingTransactions after each call makes each change take effect before the next
        // one.
        activity.showFragment(R.id.container, first, "first");
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.showFragment(R.id.container, new BaseFragment(), "second");
        activity.getSupportFragmentManager().executePendingTransactions();

        activity.showFragment(R.id.container, new BaseFragment(), "first");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.container));

        // Back returns to "second", the fragment shown before "first" came back.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("second", activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }

    /**
     * Walks the view tree depth-first and collects the text of each visible TextView with text, in
     * drawing order.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
