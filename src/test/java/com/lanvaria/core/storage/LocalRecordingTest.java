/*
 * Records the loopback camera's stream through RecorderManager and reads the output file back byte
 * by byte. The "live_v_format" setting selects the writer: 1 gives a ".mp4" file that opens with
 * "JLMV", a big-endian header and typed records, and 0 gives a RIFF AVI with a movi list and an
 * idx1 index. ShadowStatFs fakes free space for the record folder; this drives the duration value
 * in the MOV header and the storage error. setUp and tearDown open and close the camera, stream
 * and recorder around each test.
 */
package com.lanvaria.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.core.record.RecordStateListener;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local recording as the live view joins it: RecorderManager builds the recorder from the settings,
 * its stream listener goes on the realtime stream, and the camera's frames end up in the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalRecordingTest {
    /**
     * One audio payload, compared by content and, in the MOV test, by reference to pick the
     * expected record type.
     */
    private static final byte[] AUDIO = {1, 2, 3};
    private final List<String> events = new ArrayList<>();
    private StandInCamera camera;
    private RealtimeStream stream;

    @Before
    public void setUp() {
        camera = CameraTests.startCamera(null);
        stream = new RealtimeStream();
        // Port 2224 on the loopback camera address. The stream must open, or no frame reaches the
        // recorder.
        assertTrue(stream.create(2224, CameraTests.LOOPBACK));
        // Each test starts with 1024 MiB free unless it overrides this.
        freeSpace(1024);
    }

    @After
    public void tearDown() {
        // The recorder is released before the stream and the camera it listens to.
        RecorderManager.release();
        stream.close();
        camera.stop();
    }

    private static void freeSpace(int mebibytes) {
        // Robolectric's ShadowStatFs uses 4096-byte blocks, so 256 blocks make 1 MiB; 1024 MiB is
        // 262144 blocks.
        ShadowStatFs.registerStats(StoragePaths.recordDir, mebibytes * 256, mebibytes * 256, mebibytes * 256);
    }

    private FileStore startRecorder(int format) {
        // commit() writes the setting synchronously, so getRecorder sees the new format.
        MainApplication.getInstance().getSettings().getConfig().edit().putInt("live_v_format", format).commit();
        FileStore recorder = RecorderManager.getRecorder(stream);
        // Without this registration the camera's frames never reach the recorder.
        stream.registerStreamListener(recorder.getStreamListener());
        recorder.setOnRecordStateListener(new RecordStateListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onError(String message) {
                events.add("error:" + message);
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onCompletion(String fileName) {
                events.add("done:" + fileName);
            }
        });
        // start() fires onStart, the first entry that record() expects.
        recorder.start();
        return recorder;
    }

    /** Feeds video, audio, video through the camera, then stops as the live view does. */
    private File record(int format) {
        FileStore recorder = startRecorder(format);
        camera.sendVideo(camera.getJpeg());
        camera.sendAudio(AUDIO);
        camera.sendVideo(new byte[]{9});
        // Unregistering before release means no frame arrives while the file is being closed.
        stream.unregisterStreamListener(recorder.getStreamListener());
        recorder.release();
        File file = new File(recorder.getOutputPath());
        // release() produces "stop" and then the completion event carrying the file name.
        assertEquals(Arrays.asList("start", "stop", "done:" + file.getName()), events);
        assertEquals(StoragePaths.recordDir, file.getParent());
        return file;
    }

    @Test
    public void movRecorderWritesTheStreamFrames() throws Exception {
        File file = record(1);
        assertTrue(file.getName().endsWith(".mp4"));
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            assertEquals("JLMV", new String(magic, StandardCharsets.US_ASCII));
            int[] header = new int[7];
            // DataInputStream reads big-endian ints.
            for (int i = 0; i < 7; i++) header[i] = in.readInt();
            // 640x480 at 30 fps, 8000 Hz mono 16-bit, 1 GiB free gives 17 - 5 = 12
            assertArrayEquals(new int[]{640, 480, 30, 8000, 1, 16, 12}, header);
            for (byte[] expected : new byte[][]{camera.getJpeg(), AUDIO, {9}}) {
                // Each record is a type int, a length int, then the bytes.
                assertEquals(expected == AUDIO ? FileStore.DATA_AUDIO : FileStore.DATA_VIDEO, in.readInt());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                assertArrayEquals(expected, data);
            }
            // Nothing follows the three records.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void movRecorderGivesLowFreeSpaceADurationOfOne() throws Exception {
        // 250 MiB passes the 200 MiB check and holds 4 units of 60 MiB
        freeSpace(250);
        try (DataInputStream in = new DataInputStream(new FileInputStream(record(1)))) {
            // Skips the 4 magic bytes and the first six header ints to reach the seventh value.
            in.skipBytes(4 + 6 * 4);
            assertEquals(1, in.readInt());
        }
    }

    @Test
    public void aviRecorderWritesIndexedChunks() throws Exception {
        File file = record(0);
        assertTrue(file.getName().endsWith(".avi"));
        // AVI fields are little-endian.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        // The RIFF size counts everything after its 8-byte header.
        assertEquals(avi.limit() - 8, avi.getInt(4));
        assertEquals("AVI ", fourcc(avi, 8));
        // Offset 48 is dwTotalFrames in the main AVI header: the two video frames, not the audio
        // chunk.
        assertEquals(2, avi.getInt(48));
        assertEquals("movi", fourcc(avi, 320));
        // The LIST size at 316 counts from the "movi" tag at 320, so adding 320 gives the list's
        // end.
        int moviEnd = 320 + avi.getInt(316);
        List<String> chunks = new ArrayList<>();
        int pos = 324;
        while (pos < moviEnd) {
            int size = avi.getInt(pos + 4);
            byte[] data = new byte[size];
            avi.position(pos + 8);
            avi.get(data);
            chunks.add(fourcc(avi, pos) + Arrays.toString(data));
            // Chunks are padded to even sizes. The 3-byte audio chunk advances 8 + 3 + 1 = 12
            // bytes, and the 1-byte frame 8 + 1 + 1 = 10.
            pos += 8 + size + size % 2;
        }
        // "00dc" is stream 0 video and "01wb" is stream 1 audio, in the order they were sent.
        assertEquals(Arrays.asList("00dc" + Arrays.toString(camera.getJpeg()), "01wb" + Arrays.toString(AUDIO), "00dc[9]"), chunks);
        assertEquals("idx1", fourcc(avi, moviEnd));
        // idx1 has one 16-byte entry per chunk: 3 × 16 = 48.
        assertEquals(3 * 16, avi.getInt(moviEnd + 4));
        // The index ends the file.
        assertEquals(moviEnd + 8 + 48, avi.limit());
    }

    private static String fourcc(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void errorsReachTheListener() {
        // 100 MiB is below what the recorder needs, so the write fails and "Not enough storage
        // space" is reported.
        freeSpace(100);
        assertFalse(startRecorder(1).writeData(FileStore.DATA_VIDEO, AUDIO));
        RecorderManager.release();
        freeSpace(1024);
        File dir = new File(StoragePaths.recordDir);
        // The record folder is emptied and removed so that creating either writer's file fails.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        try {
            startRecorder(1);
            RecorderManager.release();
            startRecorder(0);
        } finally {
            // The folder is recreated even if a start throws, so later tests still have it.
            assertTrue(dir.mkdirs());
        }
        assertEquals(Arrays.asList("error:Not enough storage space", "error:Create MOV wrapper failed",
                "error:Create AVI file failed"), events);
    }
}
