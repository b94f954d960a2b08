package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.icatchtek.camera.StandInCamera;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.ui.widget.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/**
 * The iCatch camera's settings on the live view's camera page: white balance, ISO and EV bars,
 * image stabilisation and record quality each set the camera's property and show what the camera
 * holds; the card button tells whether the camera has a card; the remote's zoom key zooms the
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IcatchCameraSettingsTest {
    private static final int WHITE_BALANCE = 20485, ISO = 20496, EV = 55042, EIS = 55076, VIDEO_SIZE = 55045;
    private LiveView live;

    @After
    public void tearDown() {
        // live stays null if startWithSettings fails before the live view opens, so there is
        // nothing to close then.
        if (live != null) live.close();
    }

    /** The camera holds its settings and reports stabilisation (EIS) or not; the app opens on the settings panel's camera page. */
    private StandInCamera startWithSettings(boolean eis) throws Exception {
        StandInCamera camera = CameraTests.startIcatchCamera(null);
        // The second argument is the value the camera holds, and the list is the set of values it
        // offers.
        camera.setProperty(WHITE_BALANCE, 2, Arrays.asList(0, 1, 2, 3, 4));
        camera.setProperty(ISO, 1);
        camera.setProperty(EV, 3, Arrays.asList(0, 1, 2, 3, 4));
        camera.setProperty(EIS, 0);
        camera.setProperty(VIDEO_SIZE, 1, Arrays.asList(0, 1, 2, 3));
        // The "eis" entry decides whether the stabilisation switch is usable: "0" leaves it
        // disabled and "1" enables it.
        camera.setDescription(Map.of("eis", eis ? "1" : "0"));
        live = LiveView.startIcatch(camera);
        // Opens the settings panel; page 1 of its pager is the camera page.
        live.tap(live.view(R.id.video_setting));
        ((ViewPager) live.view(R.id.viewpager_setting)).setCurrentItem(1);
        LiveView.idle(0);
        // VIDEO_SIZE 1 shows as "1920x1080 30fps", so this text means the page has loaded the
        // camera's values and the tests can read the other views.
        CameraTests.waitFor(() -> "1920x1080 30fps".equals(text(R.id.pv_resulotion_sd)));
        return camera;
    }

    private String text(int id) {
        return ((TextView) live.view(id)).getText().toString();
    }

    private int progress(int id) {
        return ((SeekBar) live.view(id)).getProgress();
    }

    @Test
    public void barsShowTheCamerasValuesAndSetItsProperties() throws Exception {
        StandInCamera camera = startWithSettings(false);
        assertFalse(live.view(R.id.pv_user_eis_sb).isEnabled());
        // White balance 2 shows as bar position 2, but ISO 1 shows as position 3, so the ISO bar
        // does not map positions to values one to one.
        assertEquals(2, progress(R.id.pv_seekbar_wb));
        assertEquals(3, progress(R.id.pv_seekbar_iso));
        assertEquals(3, progress(R.id.pv_seekbar_ev));

        ((SeekBar) live.view(R.id.pv_seekbar_wb)).setProgress(4);
        // setProgress fires the bar's listener at once, so the property is already written when
        // this line checks it.
        assertEquals(4, camera.getProperty(WHITE_BALANCE));
        assertEquals("\u767d\u70bd\u706f", text(R.id.pv_tv_wb));
        ((SeekBar) live.view(R.id.pv_seekbar_iso)).setProgress(4);
        // Worked case: ISO bar position 4 writes property value 2 and shows "1600".
        assertEquals(2, camera.getProperty(ISO));
        assertEquals("1600", text(R.id.pv_tv_iso));
        ((SeekBar) live.view(R.id.pv_seekbar_ev)).setProgress(0);
        assertEquals(0, camera.getProperty(EV));
        // EV position 0 writes value 0 and is shown as "-2".
        assertEquals("-2", text(R.id.pv_tv_ev));
    }

    @Test
    public void stabilisationAndRecordQualityAreSetOnTheCameraAndReadBack() throws Exception {
        StandInCamera camera = startWithSettings(true);
        SwitchButton eis = live.view(R.id.pv_user_eis_sb);
        assertTrue(eis.isEnabled());
        assertFalse(eis.isChecked());
        eis.setChecked(true);
        // Checking the switch writes 1 straight to the camera.
        assertEquals(1, camera.getProperty(EIS));
        // 300 ms later the switch shows what the camera holds.
        camera.setProperty(EIS, 0);
        // The camera is changed behind the switch's back, and the switch only catches up after it
        // reads the camera again.
        LiveView.idle(300);
        assertFalse(eis.isChecked());

        live.tap(live.view(R.id.pv_resulotion_sd));
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers one row for each of the four values the camera listed for VIDEO_SIZE.
        assertEquals(4, quality.getListView().getCount());
        // Picking row 3 writes value 3, relabels the button and closes the dialog.
        quality.getListView().performItemClick(null, 3, 3);
        LiveView.idle(0);
        assertEquals(3, camera.getProperty(VIDEO_SIZE));
        assertEquals("3840x2160 30fps", text(R.id.pv_resulotion_sd));
        assertFalse(quality.isShowing());
    }

    @Test
    public void cardButtonTellsWhetherTheCameraHasACardAndTheZoomKeyZooms() throws Exception {
        StandInCamera camera = startWithSettings(true);
        live.tap(live.view(R.id.video_sd_state));
        assertEquals(live.activity.getString(R.string.dialog_card_inserted), ShadowToast.getTextOfLatestToast());
        // The card button asks the camera each time it is tapped, so the second tap sees the
        // removed card.
        camera.setCard(false);
        live.tap(live.view(R.id.video_sd_state));
        assertEquals(live.activity.getString(R.string.dialog_card_removed), ShadowToast.getTextOfLatestToast());

        // The remote's zoom-in key, as the drone's telemetry reports it.
        FlightData data = live.activity.flightProtocol.getFlightData();
        // zoomCommand 2 arrives with the telemetry; handling it once steps the zoom from its start
        // to "1.1x".
        data.zoomCommand = 2;
        live.icatchFragment().handleDroneInfo(data);
        LiveView.idle(0);
        assertEquals("1.1x", text(R.id.scale_num));
        // The fragment resets the command to 0 after acting on it, so the same telemetry object
        // does not zoom again.
        assertEquals(0, data.zoomCommand);
    }
}
