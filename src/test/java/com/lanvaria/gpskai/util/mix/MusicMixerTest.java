/*
 * Each test writes small text files as media, registers their durations with
 * ShadowMediaMetadataRetriever, runs a mix through mix(), and then checks the output's text, the
 * listener calls in order and the latest toast. The expected output text shows which edits ran:
 * the video's bytes followed by the song's bytes, with the song repeated when it was joined to
 * itself. A mix only completes when the main looper's clock reaches 5000 ms.
 */
package com.lanvaria.gpskai.util.mix;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Mixing a song into a recorded video through MusicMixer, with RxFFmpeg's stand-in doing the edits. */
@RunWith(RobolectricTestRunner.class)
public class MusicMixerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener records its callbacks here in order; mix() clears the list so each mix is
     * checked on its own.
     */
    private final List<String> calls = new ArrayList<>();
    private final MusicMixer.MixListener listener = new MusicMixer.MixListener() {
        @Override
        public void onStart2() {
            calls.add("start");
        }

        @Override
        public void onSuccess2(String inputVideoPath, String outputVideoPath) {
            calls.add("success " + inputVideoPath + " " + outputVideoPath);
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    };

    /**
     * The duration is registered under the file's path, so a MediaMetadataRetriever opened on that
     * path reports durationMs.
     */
    private static File media(File file, String bytes, long durationMs) throws Exception {
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /**
     * The Song's fields are set directly; in these tests its duration matches the metadata
     * registered for its file.
     */
    private static Song song(File file, int durationMs) {
        Song song = new Song();
        song.path = file.getPath();
        song.duration = durationMs;
        return song;
    }

    /** Starts a mix, checks nothing happens before its 5 s, and returns what the output holds. */
    private String mix(Song song, File video, File out) throws Exception {
        calls.clear();
        // Deleting the output first means its existence after idling proves that this mix wrote
        // it.
        out.delete();
        // The listener is passed to getInstance on every call; the avi test clears sInstance
        // before its first mix.
        MusicMixer.getInstance(RuntimeEnvironment.getApplication(), listener)
                .startMixing(song, video.getPath(), out.getPath(), false);
        // idleFor moves the main looper's clock on and runs the tasks that fall due; 4990 ms plus
        // the next 10 ms reaches 5000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4990));
        assertFalse(out.exists());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        // Returns null when no output was written, which the failure test expects.
        return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void songIsMixedStraightInOrFirstJoinedToItselfToCoverTheVideo() throws Exception {
        File video = media(tmp.newFile("REC_1.mp4"), "VIDEO", 70000);
        File out = new File(tmp.getRoot(), "out.mp4");

        // An 80 s song already covers the 70 s video, so it is mixed in once: "VIDEO" plus "song".
        assertEquals("VIDEOsong", mix(song(media(tmp.newFile("long.mp3"), "song", 80000), 80000), video, out));
        assertEquals(Arrays.asList("start", "success " + video + " " + out), calls);
        // A successful mix ends with a "Saved" toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // 30 s of song against 70 s of video: joined three times (ConcatCallback), then mixed.
        assertEquals("VIDEOabcabcabc", mix(song(media(tmp.newFile("short.mp3"), "abc", 30000), 30000), video, out));
        // "abcabcabc" is three copies because two copies (60 s) fall short of the 70 s video and
        // three (90 s) cover it; the listener still sees a single start and success.
        assertEquals(Arrays.asList("start", "success " + video + " " + out), calls);

        // A song whose length is unknown (0) ends: it is used once.
        assertEquals("VIDEOxy", mix(song(media(tmp.newFile("zero.mp3"), "xy", 0), 0), video, out));
        // Even when the song is used only once, the listener sees the same start and success pair.
        assertEquals(Arrays.asList("start", "success " + video + " " + out), calls);
    }

    @Test
    public void aviVideoIsFirstTurnedIntoMp4AndDeleted() throws Exception {
        // Robolectric gives each test its own storage; the mixer's record folder is in this test's
        MusicMixer.sInstance = null;
        // The .avi must sit in the record folder under external storage, because the converted
        // .mp4 is later expected in that same folder.
        File recordDir = new File(Environment.getExternalStorageDirectory().getPath() + StoragePaths.RECORD_DIR);
        recordDir.mkdirs();
        File avi = media(new File(recordDir, "REC_2.avi"), "AVI", 10000);
        File out = new File(tmp.getRoot(), "out.mp4");

        // A 20 s song covers the 10 s video without joining, and "AVIsong" shows the converted
        // file kept the avi's bytes.
        assertEquals("AVIsong", mix(song(media(tmp.newFile("s.mp3"), "song", 20000), 20000), avi, out));
        assertFalse(avi.exists());
        // onStart2 comes twice, so only the first two entries are compared; the success entry
        // names an mp4 that is not known in advance.
        assertEquals(Arrays.asList("start", "start"), calls.subList(0, 2));
        // The success entry splits on spaces into "success", the input path and the output path.
        String[] success = calls.get(2).split(" ");
        // The input path reported on success is the new .mp4, not the deleted .avi.
        File mp4 = new File(success[1]);
        assertEquals(recordDir, mp4.getParentFile());
        assertTrue(mp4.getName().matches("REC_\\d+\\.mp4"));
        assertEquals("AVI", new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.UTF_8));
        assertEquals(out.getPath(), success[2]);
    }

    @Test
    public void failedMixGivesOnFailureAndToastWithTheReason() throws Exception {
        File video = media(tmp.newFile("REC_3.mp4"), "VIDEO", 70000);
        // This file is never created and no metadata is registered for it, so the mix cannot
        // succeed.
        File missing = new File(tmp.getRoot(), "gone.mp3");
        File out = new File(tmp.getRoot(), "out.mp4");

        assertEquals(null, mix(song(missing, 80000), video, out));
        assertEquals(Arrays.asList("start", "failure"), calls);
        // The failure toast is "Failed:" followed by the missing song's path.
        assertEquals("Failed:" + missing, ShadowToast.getTextOfLatestToast());
    }
}
