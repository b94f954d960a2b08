package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.sdk.camera.device.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The iCatch camera's live view: the device list lists the iCatch camera, and a tap on it sets the app
 * to that camera and opens VideoIcatchFragment, its views and its three settings pages; back returns
 * to the list with the camera's preview stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IcatchLiveViewTest {
    private com.icatchtek.camera.StandInCamera camera;

    @After
    public void tearDown() {
        // CameraManager and ControlClient are process-wide instances, and they would carry this
        // test's device into the next one without this reset.
        camera.stop();
        CameraManager.getInstance().setCurrentDevice(null);
        ControlClient.getInstance().release();
    }

    @Test
    public void theListedIcatchCameraOpensItsLiveViewAndBackReturnsToTheList() throws Exception {
        camera = CameraTests.startIcatchCamera(null);
        MainActivity activity = AppStartTest.launch();
        ListView cameras = activity.findViewById(R.id.device_list);
        assertEquals(1, cameras.getCount());
        assertEquals(CameraTests.LOOPBACK, cameras.getItemAtPosition(0));
        AppStartTest.openCamera(activity);
        // Opening the iCatch camera sets the application's camera mode to 1.
        assertEquals(1, MainApplication.getInstance().cameraMode);
        assertTrue(CameraManager.getInstance().getCurrentDevice().isConnected());
        // The preview starts asynchronously, so this waits for it.
        CameraTests.waitFor(camera::isPreviewing);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof VideoIcatchFragment);
        // The fragment is also tagged with its simple class name, which a lookup by tag would rely
        // on.
        assertEquals(VideoIcatchFragment.class.getSimpleName(), shown.getTag());
        View screen = shown.getView();
        assertNotNull(screen);
        assertTrue(screen.findViewById(R.id.video_view) instanceof IjkVideoView);
        assertTrue(screen.findViewById(R.id.manualView) instanceof ManualView);
        assertTrue(screen.findViewById(R.id.rxmap) instanceof RxMapView);
        assertTrue(screen.findViewById(R.id.circle_image_view) instanceof CircleImageView);
        assertTrue(screen.findViewById(R.id.gps_drone_height) instanceof TextView);

        // The pages follow their titles: controls, camera, limits.
        ViewPager settings = screen.findViewById(R.id.viewpager_setting);
        // Three pages: 0 holds controls such as the rocker switch, and 2 holds the limit bars.
        assertEquals(3, settings.getAdapter().getCount());
        assertEquals(activity.getString(R.string.setting_pager_title_2), settings.getAdapter().getPageTitle(2));
        // instantiateItem builds a page's view directly, so pages that are not on screen can be
        // checked without swiping.
        View limits = (View) settings.getAdapter().instantiateItem(settings, 2);
        assertTrue(limits.findViewById(R.id.limit_seekbar_height) instanceof SeekBar);
        View controls = (View) settings.getAdapter().instantiateItem(settings, 0);
        assertNotNull(controls.findViewById(R.id.rocker_open_sb));

        LoopbackDrone.click(screen.findViewById(R.id.video_back));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DeviceListFragment);
        // Leaving the live view stops the camera's preview, not just the fragment.
        assertFalse(camera.isPreviewing());
    }
}
