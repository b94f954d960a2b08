package com.lanvaria.gpskai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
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
        resetProcess();
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_DRONE_ADDRESS, "127.0.0.2")
                .putInt(MainApplication.KEY_DRONE_PORT, dronePort)
                .putString(MainApplication.KEY_STREAM_ADDRESS, "127.0.0.1")
                .putString(MainApplication.KEY_CAMERA_ADDRESS, CameraTests.LOOPBACK).commit();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", intent);
        Class<? extends MainActivity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /**
     * What a phone's process starts with, and Robolectric keeps from the test before: the app's folders
     * were set when StoragePaths first loaded, in that test's storage, so the storage is put there again and
     * the FileProvider forgets what it saw; and no tap has been made yet.
     */
    static void resetProcess() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.rootDir).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field clicked = AppUtil.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
    }

    /** Starts the app with the drone on a port that is free: the socket that found it is closed first. */
    public static MainActivity launch() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        return launch(port);
    }

    @After
    public void tearDown() {
        ControlClient.getInstance().release();
    }

    @Test
    public void launcherOpensMainActivityWithContainerAndTabs() throws Exception {
        MainActivity activity = launch();
        assertNotNull(MainApplication.getInstance());
        assertNotNull(activity.findViewById(R.id.container));
        BottomBar bottomBar = activity.findViewById(R.id.bottomBar);
        assertEquals(1, bottomBar.findPositionForTabWithId(R.id.tab_gallery));
        assertEquals(2, bottomBar.findPositionForTabWithId(R.id.tab_me));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        System.out.println("Screen texts: " + texts);
        assertTrue(texts.containsAll(List.of("Device", "Gallery", "Me")));
    }

    @Test
    public void deviceTabShowsTheLiveView() throws Exception {
        MainActivity activity = launch();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof VideoFragment);
        assertEquals(VideoFragment.class.getSimpleName(), shown.getTag());
        View screen = shown.getView();
        assertTrue(screen.findViewById(R.id.video_view) instanceof IjkVideoView);
        assertTrue(screen.findViewById(R.id.manualView) instanceof ManualView);
        assertTrue(screen.findViewById(R.id.gps_drone_height) instanceof TextView);
        ViewPager settings = screen.findViewById(R.id.viewpager_setting);
        assertEquals(3, settings.getAdapter().getCount());
        assertEquals(activity.getString(R.string.setting_pager_title_2), settings.getAdapter().getPageTitle(2));
    }

    @Test
    public void showFragmentReusesTaggedFragmentAndBackReturns() throws Exception {
        MainActivity activity = launch();
        BaseFragment first = new BaseFragment();
        activity.showFragment(R.id.container, first, "first");
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.showFragment(R.id.container, new BaseFragment(), "second");
        activity.getSupportFragmentManager().executePendingTransactions();

        activity.showFragment(R.id.container, new BaseFragment(), "first");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.container));

        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("second", activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }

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
