/*
 * Tests the full-screen flow using the LiveView helper and Robolectric's ActivityController.
 * fullscreen() taps the live view's button and returns the PlaybackActivity intent, which a test
 * then builds into a running activity. New recordings are found by comparing the record folder's
 * file names before and after. setUp registers free space for that folder. tearDown winds down the
 * playback activity and closes the live view, each only if the test created it.
 */
package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.video.record.LocalRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full screen: its button (LocalRecording.gotoFullscreen) opens PlaybackActivity, which shows the camera's stream
 * and records it; leaving while it records asks first, and a recording live view is stopped first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FullscreenPlaybackTest {
    /**
     * Both fields stay null until a test sets them, which is why tearDown checks each before use.
     */
    private LiveView live;
    private ActivityController<PlaybackActivity> playback;

    @Before
    public void setUp() {
        // Gives StatFs queries on the record folder 262,144 blocks, all free and all available, so
        // the folder appears to have room.
        ShadowStatFs.registerStats(StoragePaths.recordDir, 1024 * 256, 1024 * 256, 1024 * 256);
    }

    @After
    public void tearDown() {
        // Pause, stop, destroy follows the activity lifecycle order so the activity's teardown
        // callbacks run as they would on a device.
        if (playback != null) playback.pause().stop().destroy();
        if (live != null) live.close();
    }

    private Intent fullscreen() {
        live.tap(live.view(R.id.video_fullscreen));
        // idle(0) runs pending main-looper work so the started activity is recorded before it is
        // read.
        LiveView.idle(0);
        Intent intent = shadowOf(live.activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> recordings() {
        String[] names = new File(StoragePaths.recordDir).list();
        // File.list returns null when the folder is missing, which gives an empty list. The copy
        // into an ArrayList lets callers use removeAll, which a fixed-size Arrays.asList list
        // rejects when it has something to remove.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Runs the tasks the button click posted, so the caller sees the dialog's effect at once.
        LiveView.idle(0);
    }

    @Test
    public void playbackShowsTheStreamRecordsItAndAsksBeforeLeavingWhileRecording() throws Exception {
        live = LiveView.start();
        Intent intent = fullscreen();
        // setup() takes the activity through create, start and resume with the full-screen intent.
        playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        PlaybackActivity screen = playback.get();
        ImageView frame = screen.findViewById(R.id.activity_playback_frame);
        live.sendFramesUntil(() -> frame.getDrawable() instanceof BitmapDrawable);
        // 64 is the expected pixel width of a decoded camera frame, which shows that the stream
        // itself reached the view.
        assertEquals(64, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_playback_status).getVisibility());

        // The file names are captured before recording so that exactly the new file can be
        // isolated afterwards.
        List<String> before = recordings();
        TextView record = screen.findViewById(R.id.activity_playback_record);
        record.performClick();
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals(screen.getString(R.string.activity_playback_stop), record.getText().toString());
        // One more frame goes out after recording starts, so the file gets frame data to write.
        live.camera.sendVideo(live.camera.getJpeg());

        // Back while recording asks; no keeps recording.
        screen.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        // The negative answer only closes the dialog: recording continues and the activity stays
        // open.
        assertFalse(screen.isFinishing());

        // Yes stops and saves the recording, then leaves 100 ms later.
        screen.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(screen.getString(R.string.activity_playback_record), record.getText().toString());
        // Right after the positive answer, recording is stopped but the activity is not yet
        // finishing; the finish waits for the 100 ms idle below.
        assertFalse(screen.isFinishing());
        LiveView.idle(100);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<String> made = recordings();
        made.removeAll(before);
        assertEquals(1, made.size());
        // The saved file must be larger than a single JPEG frame, so it holds more than just one
        // frame's bytes.
        assertTrue(new File(StoragePaths.recordDir, made.get(0)).length() > live.camera.getJpeg().length);
    }

    @Test
    public void backWhileNotRecordingLeavesAtOnce() throws Exception {
        live = LiveView.start();
        playback = Robolectric.buildActivity(PlaybackActivity.class, fullscreen()).setup();
        // With no recording running, there is no dialog: back finishes the activity at once with
        // RESULT_OK.
        playback.get().onBackPressed();
        assertTrue(playback.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(playback.get()).getResultCode());
    }

    @Test
    public void fullscreenWhileTheLiveViewRecordsStopsItFirst() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
        live.tap(live.view(R.id.video_takevideo));
        // The 600 ms idle lets the posted start of recording run before the check.
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());

        live.tap(live.view(R.id.video_fullscreen));
        // No activity starts while the live view is recording; the stop-recording dialog comes
        // first.
        assertNull(shadowOf(live.activity).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) live.dialog("Stop_local_recording").getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveView.idle(0);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.record_flag).getVisibility());
        // PlaybackActivity starts only 100 ms after the recording has stopped and the record flag
        // is hidden.
        LiveView.idle(100);
        Intent intent = shadowOf(live.activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
    }
}
