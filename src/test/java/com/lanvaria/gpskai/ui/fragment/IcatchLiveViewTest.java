package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The iCatch camera's live view: with the app set to the iCatch camera, MainActivity's tab_device
 * shows VideoIcatchFragment, its views and its three settings pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IcatchLiveViewTest {

    @After
    public void tearDown() {
        MainApplication.getInstance().cameraMode = 0;
        ControlClient.getInstance().release();
    }

    @Test
    public void deviceTabShowsTheIcatchLiveViewForAnIcatchCamera() throws Exception {
        MainApplication.getInstance().cameraMode = 1;
        MainActivity activity = AppStartTest.launch();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof VideoIcatchFragment);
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
        assertEquals(3, settings.getAdapter().getCount());
        assertEquals(activity.getString(R.string.setting_pager_title_2), settings.getAdapter().getPageTitle(2));
        View limits = (View) settings.getAdapter().instantiateItem(settings, 2);
        assertTrue(limits.findViewById(R.id.limit_seekbar_height) instanceof SeekBar);
        View controls = (View) settings.getAdapter().instantiateItem(settings, 0);
        assertNotNull(controls.findViewById(R.id.rocker_open_sb));
    }
}
