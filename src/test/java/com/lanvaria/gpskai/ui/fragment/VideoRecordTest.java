package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.device.record.DeviceRecording;
import com.lanvaria.gpskai.device.record.IdleState;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.fragment.browse.ContainerFragment;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.lanvaria.sdk.camera.event.FwUpdateController;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recording from the live view: the record button records the camera's stream into a local file
 * (RecorderManager's recorder) with the clock running, until pressed again; while it records,
 * LocalRecording makes the tabs ask to stop first; with "save to memory card" on and auto-record,
 * the camera records on its card too. With the iCatch camera the record button records the
 * stream into the video folder (MediaSurface) the same way, and with "save to memory card" on the
 * camera records on its card (startVideoRecord / stopVideoRecord), after checking its card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class VideoRecordTest {
    private LiveView live;

    @Before
    public void setUp() {
        ShadowStatFs.registerStats(StoragePaths.recordDir, 1024 * 256, 1024 * 256, 1024 * 256);
    }

    @After
    public void tearDown() {
        if (live != null) live.close();
        DeviceRecording.INSTANCE.setState(new IdleState());
    }

    /** Starts the app with the camera's stream on screen. */
    private void startStreaming() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
    }

    /** The record button, then the 600 ms the screen waits for more taps. */
    private void pressRecord() {
        live.tap(live.view(R.id.video_takevideo));
        LiveView.idle(600);
    }

    private List<String> recordings() {
        String[] names = new File(StoragePaths.recordDir).list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** The number of chunks in the AVI file's index. */
    private static int aviChunks(File file) throws Exception {
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int moviEnd = 320 + avi.getInt(316);
        return avi.getInt(moviEnd + 4) / 16;
    }

    @Test
    public void recordButtonRecordsTheStreamWithTheClockUntilPressedAgain() throws Exception {
        startStreaming();
        List<String> before = recordings();
        pressRecord();
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.VISIBLE, live.view(R.id.record_flag).getVisibility());

        // 2.5 s of frames: the clock shows whole seconds.
        for (int i = 0; i < 62; i++) {
            live.camera.sendVideo(live.camera.getJpeg());
            LiveView.idle(40);
        }
        TextView clock = live.view(R.id.tvRecTime);
        assertEquals("00:02", clock.getText().toString());

        pressRecord();
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.record_flag).getVisibility());
        assertEquals("00:00", clock.getText().toString());
        List<String> made = recordings();
        made.removeAll(before);
        assertEquals(1, made.size());
        File file = new File(StoragePaths.recordDir, made.get(0));
        int frames = aviChunks(file);
        assertTrue("frames: " + frames, frames >= 62);

        // The file is closed: frames after the stop are not added, and it is offered for sharing.
        live.camera.sendVideo(live.camera.getJpeg());
        assertEquals(frames, aviChunks(file));
        LiveView.idle(500);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(made.get(0)));

        // The next recording's clock starts at 00:00 again.
        pressRecord();
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals("00:00", clock.getText().toString());
    }

    @Test
    public void whileRecordingTheTabsAskToStopFirst() throws Exception {
        startStreaming();
        pressRecord();
        tabsAskToStopFirst();
    }

    @Test
    public void icatchWhileRecordingTheTabsAskToStopFirst() throws Exception {
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        pressRecord();
        tabsAskToStopFirst();
    }

    /** While the live view records, a tab asks first: cancel stays, confirm stops and opens the gallery. */
    private void tabsAskToStopFirst() {
        assertTrue(LocalRecording.INSTANCE.isRecording());
        BottomBar bottomBar = live.activity.findViewById(R.id.bottomBar);
        Fragment video = live.activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // Cancel stays on the live view, still recording, with tab_device selected again.
        live.tap(live.activity.findViewById(R.id.tab_gallery));
        AlertDialog ask = (AlertDialog) live.dialog("Stop_local_recording").getDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LiveView.idle(0);
        live.activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertTrue(bottomBar.getChildAt(bottomBar.findPositionForTabWithId(R.id.tab_device)).isSelected());
        assertSame(video, live.activity.getSupportFragmentManager().findFragmentById(R.id.container));

        // Confirm stops the recording and opens the gallery.
        live.tap(live.activity.findViewById(R.id.tab_gallery));
        ask = (AlertDialog) live.dialog("Stop_local_recording").getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveView.idle(0);
        live.activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertTrue(live.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContainerFragment);
    }

    @Test
    public void recorderThatCannotStartShowsItsErrorAndLeavesTheTabsFree() throws Exception {
        ShadowStatFs.registerStats(StoragePaths.recordDir, 100 * 256, 100 * 256, 100 * 256);
        startStreaming();
        pressRecord();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough storage space"));
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.record_flag).getVisibility());
        live.tap(live.activity.findViewById(R.id.tab_gallery));
        assertTrue(live.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContainerFragment);
    }

    @Test
    public void recordRequestWhileIdleShowsTheNoCardDialog() throws Exception {
        live = LiveView.start();
        LocalRecording.INSTANCE.startRecording(live.fragment());
        LiveView.idle(0);
        assertNotNull(live.dialog("NoCardDialog"));
    }

    @Test
    public void withSaveToCardTheCameraRecordsOnItsCardToo() throws Exception {
        MainApplication.getInstance().getPreferences().edit().putBoolean("auto_record", true).commit();
        startStreaming();
        // The switch is on the settings panel's second page.
        live.tap(live.view(R.id.video_setting));
        ((ViewPager) live.view(R.id.viewpager_setting)).setCurrentItem(1);
        LiveView.idle(0);
        SwitchButton saveToCard = live.view(R.id.pv_save_sd_sb);
        saveToCard.setChecked(true);

        pressRecord();
        live.awaitReceived("VIDEO_CTRL", 3);
        CmdInfo start = live.camera.getReceived().stream().filter(c -> c.getTopic().equals("VIDEO_CTRL")
                && c.getParams().containsKey("status")).findFirst().get();
        assertEquals("1", start.getParams().get("status"));
        CameraTests.waitFor(DeviceRecording.INSTANCE::isRecording);
        assertTrue(LocalRecording.INSTANCE.isRecording());

        pressRecord();
        live.awaitReceived("VIDEO_CTRL", 4);
        CameraTests.waitFor(() -> !DeviceRecording.INSTANCE.isRecording());
        assertFalse(LocalRecording.INSTANCE.isRecording());
    }

    /** The number of JPEG pictures in a file (the local recorder writes one after another). */
    private static int jpegs(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int count = 0;
        for (int i = 0; i + 2 < bytes.length; i++) {
            if ((bytes[i] & 0xff) == 0xFF && (bytes[i + 1] & 0xff) == 0xD8 && (bytes[i + 2] & 0xff) == 0xFF) count++;
        }
        return count;
    }

    private static List<String> files(String folder) {
        String[] names = new File(folder).list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void icatchRecordButtonRecordsTheStreamIntoTheVideoFolderWithTheClock() throws Exception {
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        List<String> before = files(StoragePaths.videoDir);
        pressRecord();
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.VISIBLE, live.view(R.id.record_flag).getVisibility());
        // a still scene: every frame is recorded
        for (int i = 0; i < 50; i++) {
            live.sendFrame();
            LiveView.idle(40);
        }
        TextView clock = live.view(R.id.tvRecTime);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals("00:02", clock.getText().toString());

        pressRecord();
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.record_flag).getVisibility());
        assertEquals("00:00", clock.getText().toString());
        List<String> made = files(StoragePaths.videoDir);
        made.removeAll(before);
        assertEquals(1, made.size());
        assertTrue(made.get(0), made.get(0).startsWith("REC_t") && made.get(0).endsWith(".mp4"));
        int frames = jpegs(new File(StoragePaths.videoDir, made.get(0)));
        assertTrue("frames: " + frames, frames >= 40);

        // A second recording starts its clock again.
        pressRecord();
        LiveView.idle(500);
        assertEquals("00:00", clock.getText().toString());
        pressRecord();
    }

    /** Starts the app with the iCatch camera's stream on screen and "save to memory card" on. */
    private void startIcatchSavingToCard() throws Exception {
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        live.tap(live.view(R.id.video_setting));
        ((ViewPager) live.view(R.id.viewpager_setting)).setCurrentItem(1);
        LiveView.idle(0);
        ((SwitchButton) live.view(R.id.pv_save_sd_sb)).setChecked(true);
    }

    @Test
    public void icatchWithSaveToCardTheCameraRecordsOnItsCardAfterCheckingIt() throws Exception {
        startIcatchSavingToCard();

        // The record button starts the camera's recording with the local one, and stops both.
        pressRecord();
        CameraTests.waitFor(live.icatch::isRecording);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        pressRecord();
        CameraTests.waitFor(() -> !live.icatch.isRecording());
        assertFalse(LocalRecording.INSTANCE.isRecording());

        // The camera's video-off event (its recording ended on its own) ends the local recording.
        pressRecord();
        CameraTests.waitFor(live.icatch::isRecording);
        live.icatch.setRecording(false);
        live.icatch.sendEvent(FwUpdateController.EVENT_VIDEO_OFF, null);
        LiveView.idle(0);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        // Its video-on event (it records again) makes the next press stop the camera's recording
        // (and start a local one).
        live.icatch.setRecording(true);
        live.icatch.sendEvent(FwUpdateController.EVENT_VIDEO_ON, null);
        pressRecord();
        CameraTests.waitFor(() -> !live.icatch.isRecording());
        assertTrue(LocalRecording.INSTANCE.isRecording());

        // Without a card the camera is not asked to record.
        live.icatch.setCard(false);
        pressRecord();
        assertEquals(live.activity.getString(R.string.dialog_card_not_exist), ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertFalse(live.icatch.isRecording());
        assertFalse(LocalRecording.INSTANCE.isRecording());
    }

    @Test
    public void icatchRecordingClockKeepsToTheClock() throws Exception {
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        pressRecord();
        // the clock counts the time the recording has run, whatever its ticks
        LiveView.idle(10100);
        assertEquals("00:10", ((TextView) live.view(R.id.tvRecTime)).getText().toString());
        pressRecord();
    }

    @Test
    public void icatchSecondPressWhileTheCameraStartsStopsItsRecording() throws Exception {
        startIcatchSavingToCard();
        // the camera takes a while to start recording; the second press comes before it has
        live.icatch.setRecordDelay(1000);
        pressRecord();
        pressRecord();
        assertFalse(LocalRecording.INSTANCE.isRecording());
        CameraTests.waitFor(live.icatch::isRecording);
        CameraTests.waitFor(() -> !live.icatch.isRecording());
    }
}
