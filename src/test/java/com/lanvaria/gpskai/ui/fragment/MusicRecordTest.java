/*
 * Drives the song-recording flow end to end under Robolectric. setUp puts a 3 s fake song and a
 * text file in the public music folder, and gives the shadow metadata retriever and media player
 * the song's length. chooseSong and pickSong carry the library activity's result back to the live
 * view, and recordTheSong feeds camera frames until the song's length stops the recording. Each
 * test then advances the main looper by fixed amounts and finds the output file through shared(),
 * which reads the share-sheet intent. The players list is filled as players are created, so the
 * newest one can be checked.
 */
package com.lanvaria.gpskai.ui.fragment;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MusicLibraryActivity;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.video.record.LocalRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Video with a song: the music button opens MusicLibraryActivity, which lists the songs of the
 * music folder; the song chosen plays while recording, its length ends the recording, and it is
 * mixed into the video afterwards with MusicMixer; the result, or on failure the raw video, is
 * shared. The iCatch camera's live view does the same with its own recording.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MusicRecordTest {
    /**
     * The song file's whole content; the tests find these four bytes at the very end of a mixed
     * video, which is how they tell the song went in.
     */
    private static final byte[] SONG = "SONG".getBytes(StandardCharsets.US_ASCII);
    private LiveView live;
    private ActivityController<MusicLibraryActivity> library;
    /**
     * Filled by the create listener registered in setUp; its last entry is the newest player the
     * screen made, the one checked for playing and then for having stopped.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Recreated for each test; the failing-mix test deletes it after recording.
     */
    private File song;

    @Before
    public void setUp() throws Exception {
        // Through StatFs, the record folder reports 1024 * 256 = 262144 blocks as total, free and
        // available.
        ShadowStatFs.registerStats(StoragePaths.recordDir, 1024 * 256, 1024 * 256, 1024 * 256);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        song = new File(music, "Sunny day.mp3");
        Files.write(song.toPath(), SONG);
        // A non-audio file beside the song; pickSong's check that exactly one item is listed shows
        // the library leaves it out.
        Files.write(new File(music, "notes.txt").toPath(), SONG);
        // 3000 ms is what the library shows as "0:03" and the countdown shows as "00:03".
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_DURATION, "3000");
        // The player's media info is keyed by the data source built from the same path as a Uri:
        // 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(song.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Collects every MediaPlayer created from here on, including the one the recording screen
        // starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    @After
    public void tearDown() {
        // library stays null if a test fails before pickSong; since it was built with setup(), it
        // is taken down through pause, stop and destroy.
        if (library != null) library.pause().stop().destroy();
        if (live != null) live.close();
    }

    /** Starts the app streaming, opens the music library and picks its only song. */
    private void chooseSong() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
        pickSong();
    }

    /** Opens the music library from the live view and picks its only song. */
    private void pickSong() throws Exception {
        live.tap(live.view(R.id.iv_music_func_btn));
        // The same intent builds the library activity and later carries its result back, so the
        // live view receives the answer to its own request.
        Intent open = shadowOf(live.activity).getNextStartedActivity();
        library = Robolectric.buildActivity(MusicLibraryActivity.class, open).setup();
        ListView list = library.get().findViewById(R.id.activity_music_list);
        assertEquals(1, list.getAdapter().getCount());
        // The item is the file name without ".mp3", two spaces, and the 3000 ms length as m:ss.
        assertEquals("Sunny day  0:03", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(library.get().isFinishing());
        // Robolectric does not pass results between activities on its own, so the library's result
        // intent is handed to the live view as RESULT_OK.
        shadowOf(live.activity).receiveResult(open, Activity.RESULT_OK, shadowOf(library.get()).getResultIntent());
        LiveView.idle(0);
        assertEquals("Sunny day", ((TextView) live.view(R.id.tv_music_name)).getText().toString());
    }

    /** Records while the camera streams until the song's 3 s have run out, and the screen stops. */
    private void recordTheSong() throws Exception {
        live.tap(live.view(R.id.video_takevideo));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.VISIBLE, live.view(R.id.music_countdown_bar).getVisibility());
        assertEquals("00:03", ((TextView) live.view(R.id.music_countdown_total)).getText().toString());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // One frame every 40 ms for at most 75 rounds, which is 75 × 40 = 3000 ms, the song's
        // length; the loop ends early once recording has stopped.
        for (int i = 0; i < 75 && LocalRecording.INSTANCE.isRecording(); i++) {
            live.camera.sendVideo(live.camera.getJpeg());
            LiveView.idle(40);
        }
        LiveView.idle(200);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.music_countdown_bar).getVisibility());
        // The newest player is no longer in the STARTED state once the recording has ended.
        assertFalse(Shadow.<ShadowMediaPlayer>extract(players.get(players.size() - 1)).getState()
                == ShadowMediaPlayer.State.STARTED);
    }

    /** The file the share sheet was opened for (the app's files are shared from under its root folder). */
    private static File shared() {
        // The share sheet is a chooser whose EXTRA_INTENT is the send intent; that intent's
        // EXTRA_STREAM is the file's Uri.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String path = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // Everything after the first occurrence of ROOT_DIR in the Uri path is resolved under
        // rootDir, which maps the shared Uri back to the file on disk.
        return new File(StoragePaths.rootDir, path.substring(path.indexOf(StoragePaths.ROOT_DIR) + StoragePaths.ROOT_DIR.length()));
    }

    @Test
    public void chosenSongPlaysWhileRecordingAndIsMixedIntoTheSharedVideo() throws Exception {
        chooseSong();
        recordTheSong();
        // 0.5 s to the recording's end, 1 s to the mix, 5 s of the mixer.
        LiveView.idle(1500);
        // The waiting indicator is up while the mix runs, and gone after the next 5.1 s.
        assertEquals(View.VISIBLE, live.view(R.id.waitting).getVisibility());
        LiveView.idle(5100);
        assertEquals(View.GONE, live.view(R.id.waitting).getVisibility());
        File mixed = shared();
        assertEquals(new File(StoragePaths.mediaDir), mixed.getParentFile());
        // The mixed video goes to mediaDir, named with REC_ and ending in .mp4.
        assertTrue(mixed.getName(), mixed.getName().startsWith("REC_") && mixed.getName().endsWith(".mp4"));
        byte[] bytes = Files.readAllBytes(mixed.toPath());
        byte[] end = new byte[SONG.length];
        System.arraycopy(bytes, bytes.length - SONG.length, end, 0, SONG.length);
        assertArrayEquals(SONG, end);
        // The file also starts with the four ASCII bytes "RIFF".
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void aMixEndingAfterTheScreenWasLeftIsStillShared() throws Exception {
        chooseSong();
        recordTheSong();
        // back to the camera list while the song is mixed in
        LiveView.idle(1500);
        // Back is pressed mid-mix, leaving the live screen; the share intent must still be sent
        // once the mix ends.
        live.activity.getOnBackPressedDispatcher().onBackPressed();
        LiveView.idle(5100);
        assertEquals(new File(StoragePaths.mediaDir), shared().getParentFile());
    }

    @Test
    public void whenTheMixFailsTheRawVideoIsShared() throws Exception {
        // Stored before the live view starts, so the screen reads it when it sets up.
        MainApplication.getInstance().getPreferences().edit().putInt("live_v_format", 1).commit();
        chooseSong();
        recordTheSong();
        // Removing the song once the recording ends takes away the mixer's source, so the mix
        // fails and the raw recording is shared instead.
        assertTrue(song.delete());
        // 6600 ms covers the same 1.5 s and 5.1 s that the successful case waits.
        LiveView.idle(6600);
        File raw = shared();
        assertEquals(new File(StoragePaths.recordDir), raw.getParentFile());
        assertTrue(raw.getName().startsWith("VID_"));
        assertTrue(raw.length() > 0);
    }

    @Test
    public void icatchChosenSongIsPlayedWhileRecordingAndMixedIn() throws Exception {
        // This live view gives the player a file Uri made with Uri.fromFile, so the song's media
        // info is registered under that data source too.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        pickSong();

        live.tap(live.view(R.id.video_takevideo));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.VISIBLE, live.view(R.id.music_player_progress).getVisibility());
        assertEquals("00:03", ((TextView) live.view(R.id.total_time)).getText().toString());
        // 10 ms more before the newest player is checked as playing.
        LiveView.idle(10);
        assertTrue(players.get(players.size() - 1).isPlaying());
        // The song's 3 s end the recording.
        for (int i = 0; i < 85 && LocalRecording.INSTANCE.isRecording(); i++) {
            live.sendFrame();
            LiveView.idle(40);
        }
        assertFalse(LocalRecording.INSTANCE.isRecording());
        assertEquals(View.GONE, live.view(R.id.music_player_progress).getVisibility());

        // 1 s to the mix, 5 s of the mixer: the shared video ends with the song.
        LiveView.idle(1100);
        assertEquals(View.VISIBLE, live.view(R.id.waitting).getVisibility());
        LiveView.idle(5100);
        assertEquals(View.GONE, live.view(R.id.waitting).getVisibility());
        File mixed = shared();
        // Unlike the streaming case, this mix lands in videoDir.
        assertEquals(new File(StoragePaths.videoDir), mixed.getParentFile());
        byte[] bytes = Files.readAllBytes(mixed.toPath());
        byte[] end = new byte[SONG.length];
        System.arraycopy(bytes, bytes.length - SONG.length, end, 0, SONG.length);
        assertArrayEquals(SONG, end);
    }
}
