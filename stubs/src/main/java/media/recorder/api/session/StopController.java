/*
 * Stand-in for the screen-recorder library's recording session
 * (media.recorder.api.session.StopController), which encodes the frames of the app's video
 * surface into a video file. It records for real, in a plain container instead of MP4: the magic
 * "SRMJ", then the video width, height and bit rate as big-endian ints, then each frame as its
 * time in ms, its length and its bytes, a JPEG of the video's size. stop() closes the file and
 * tells the callback it was saved; a file that cannot be opened or written fails the recording.
 * The callback is called on the thread that starts, writes or stops.
 */
package media.recorder.api.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGLContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import media.recorder.api.RecordCallback;

public class StopController {
    private RecordCallback callback;
    private RecordConfig config;
    private DataOutputStream out;
    private int startTimeMs;

    /** What to record: the file, the size of the surface the frames come from, and the video's. */
    public static class RecordConfig {
        final String path;
        final int surfaceWidth, surfaceHeight, videoWidth, videoHeight, bitRate;
        final boolean flipVertical;

        /**
         * flipVertical turns frames that come bottom row first (as GL reads them) upright.
         * sharedContext and context are what an encoder drawing with GL would use; the stand-in
         * encodes the pixels writeFrame gets and needs neither.
         */
        public RecordConfig(String path, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight,
                            int bitRate, boolean flipVertical, EGLContext sharedContext, Context context) {
            this.path = path;
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.bitRate = bitRate;
            this.flipVertical = flipVertical;
        }
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /** Readies the session for configure() and start(); returns whether a recording runs. */
    public synchronized boolean prepare() {
        return out != null;
    }

    public synchronized void configure(RecordConfig config) {
        this.config = config;
    }

    /** Opens the configured file; startTimeMs is the time of frame 0 in it. */
    public synchronized void start(int startTimeMs) {
        if (out != null) return;
        this.startTimeMs = startTimeMs;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(config.path)));
            out.writeBytes("SRMJ");
            out.writeInt(config.videoWidth);
            out.writeInt(config.videoHeight);
            out.writeInt(config.bitRate);
        } catch (IOException e) {
            fail();
        }
    }

    public synchronized boolean isRecording() {
        return out != null;
    }

    /**
     * Encodes a frame of the surface (surfaceWidth x surfaceHeight ARGB pixels) as the frame at
     * frameIndex, intervalMs after the one before it. Ignored while not recording.
     */
    public synchronized void writeFrame(int intervalMs, int frameIndex, IntBuffer pixels) {
        if (out == null) return;
        Bitmap surface = Bitmap.createBitmap(config.surfaceWidth, config.surfaceHeight, Bitmap.Config.ARGB_8888);
        IntBuffer buffer = pixels.duplicate();
        buffer.rewind();
        surface.copyPixelsFromBuffer(buffer);
        Matrix matrix = new Matrix();
        matrix.setScale((float) config.videoWidth / config.surfaceWidth,
                (config.flipVertical ? -1f : 1f) * config.videoHeight / config.surfaceHeight);
        Bitmap frame = Bitmap.createBitmap(surface, 0, 0, config.surfaceWidth, config.surfaceHeight, matrix, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        surface.recycle();
        if (frame != surface) frame.recycle();
        try {
            out.writeInt(startTimeMs + frameIndex * intervalMs);
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
        } catch (IOException e) {
            fail();
        }
    }

    /** Ends the recording, if one runs: the file is closed and the callback hears it was saved. */
    public synchronized void stop() {
        if (out == null) return;
        DataOutputStream file = out;
        out = null;
        try {
            file.close();
        } catch (IOException e) {
            if (callback != null) callback.onRecordFailed();
            return;
        }
        if (callback != null) callback.onRecordSaved(config.path);
    }

    private void fail() {
        DataOutputStream file = out;
        out = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // The recording has failed already.
            }
        }
        if (callback != null) callback.onRecordFailed();
    }
}
