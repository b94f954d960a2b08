/*
 * Each test launches MainActivity through AppStartTest, taps bottom-bar tabs with MeTab's helpers
 * and uses shown() to check which fragment is on screen. tearDown puts LocalRecording back to
 * idle, releases ControlClient and stops the camera, because these are shared singletons whose
 * state would otherwise carry into the next test. The recording test starts a camera, opens the
 * live view, sets the recording state directly and then confirms the stop dialog.
 */
package com.lanvaria.gpskai.video.record;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lanvaria.gpskai.ui.fragment.MeTab.answer;
import static com.lanvaria.gpskai.ui.fragment.MeTab.dialog;
import static com.lanvaria.gpskai.ui.fragment.MeTab.shown;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.ui.fragment.DeviceListFragment;
import com.lanvaria.gpskai.ui.fragment.MeTab;
import com.lanvaria.gpskai.ui.fragment.PersonalCenterFragment;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.fragment.browse.ContainerFragment;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bottom bar's tabs go through LocalRecording: while idle each tab shows its screen at once (the
 * "me" tab the personal centre), while recording the live view first asks to stop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TabsTest {
    /**
     * Set only by the recording test; tearDown checks it for null.
     */
    private StandInCamera camera;

    @After
    public void tearDown() {
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
        ControlClient.getInstance().release();
        if (camera != null) camera.stop();
    }

    @Test
    public void whileIdleEachTabShowsItsScreenAtOnce() throws Exception {
        MainActivity activity = AppStartTest.launch();
        // The list fragment is kept so later steps can check that the same instance comes back,
        // not a new one.
        Fragment list = shown(activity);
        assertTrue(list instanceof DeviceListFragment);

        tap(activity, activity.findViewById(R.id.tab_me));
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        // The personal centre is added with its class's simple name as the tag.
        assertEquals("PersonalCenterFragment", shown(activity).getTag());
        // the selected tab tapped again adds no screen: back returns to the list
        tap(activity, activity.findViewById(R.id.tab_me));
        activity.onBackPressed();
        // Runs the back-stack pop at once so shown() sees its result.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(list, shown(activity));
        tap(activity, activity.findViewById(R.id.tab_gallery));
        assertTrue(shown(activity) instanceof ContainerFragment);
        tap(activity, activity.findViewById(R.id.tab_device));
        // The device tab brings back the original list instance.
        assertSame(list, shown(activity));
    }

    @Test
    public void whileRecordingTheMeTabOpensThePersonalCentreOnceTheRecordingIsStopped() throws Exception {
        camera = CameraTests.startCamera(null);
        MainActivity activity = AppStartTest.launch();
        AppStartTest.openCamera(activity);
        // Only the state object is replaced; no recording is actually started.
        LocalRecording.INSTANCE.setState(new ActiveRecordingState());

        tap(activity, activity.findViewById(R.id.tab_me));
        // The tap does not switch tabs yet; the live view stays on screen while the stop dialog is
        // open.
        assertTrue(shown(activity) instanceof VideoFragment);
        // The dialog is found by that text and confirmed with its positive button, which stops the
        // recording and then opens the tab.
        answer(activity, dialog(activity, "Stop_local_recording"), BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        // After the switch, the "me" tab is marked selected.
        assertTrue(activity.findViewById(R.id.tab_me).isSelected());
        assertFalse(LocalRecording.INSTANCE.isRecording());
    }
}
