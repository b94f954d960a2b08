package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import org.opencv.core.Mat;

import java.nio.ByteBuffer;

/**
 * Prepares the front camera's frames for display. Each frame (JPEG, or RGBA of the set size) is
 * brought to the set size, mirrored and/or flipped as the mode says, and, with electronic image
 * stabilisation on, shifted back against the shake: while the drone holds still, the picture's
 * frame-to-frame shift (found by comparing row and column brightness profiles) is summed up and
 * undone. The result goes to the listener as an RGBA Mat, on the main thread.
 */
public class FrameProcessor {

    /** Gets each processed frame; the receiver releases the Mat. */
    public interface FrameListener {
        void onFrame(Mat frame);
    }

    /** Mode bits: 1 mirror left-right, 2 flip upside down. */
    public static final int MODE_MIRROR = 1;
    public static final int MODE_FLIP = 2;

    private static final int PROFILE_WIDTH = 80;
    private static final int MAX_SHIFT = 8;
    /** The largest correction, as a share of the frame size. */
    private static final float MAX_OFFSET = 0.05f;

    private final int mode;
    private final FrameListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int width, height;
    private boolean running, eisEnabled, moving;
    private float[] lastColumns, lastRows;
    private float offsetX, offsetY;

    public FrameProcessor(Context context, int mode, FrameListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void setEisEnabled(boolean enabled) {
        eisEnabled = enabled;
        resetStabilisation();
    }

    /** While the drone moves, the picture's shift is wanted and is not undone. */
    public synchronized void setMoving(boolean moving) {
        this.moving = moving;
        if (moving) {
            resetStabilisation();
        }
    }

    public synchronized void start() {
        running = true;
    }

    /** Stops processing; frames are dropped until the next start. */
    public synchronized void release() {
        running = false;
        resetStabilisation();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Takes one frame of the stream. */
    public void process(byte[] data) {
        int w, h;
        synchronized (this) {
            if (!running) {
                return;
            }
            w = width;
            h = height;
        }
        Bitmap frame = BitmapConverter.getInstance().toBitmap(data, w, h);
        if (frame == null) {
            return;
        }
        if (w <= 0 || h <= 0) {
            w = frame.getWidth();
            h = frame.getHeight();
        }
        // Scaled to the output size, shifted back against the shake, then mirrored / flipped.
        Matrix matrix = new Matrix();
        matrix.setScale((float) w / frame.getWidth(), (float) h / frame.getHeight());
        synchronized (this) {
            if (eisEnabled && !moving) {
                stabilise(frame, w, h);
                matrix.postTranslate(-offsetX, -offsetY);
            }
        }
        if ((mode & MODE_MIRROR) != 0) {
            matrix.postScale(-1, 1, w / 2f, h / 2f);
        }
        if ((mode & MODE_FLIP) != 0) {
            matrix.postScale(1, -1, w / 2f, h / 2f);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(frame, matrix, null);

        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer rgba = ByteBuffer.allocate(pixels.length * 4);
        for (int p : pixels) {
            rgba.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        Mat mat = new Mat(h, w);
        mat.put(0, 0, rgba.array());
        mainHandler.post(() -> listener.onFrame(mat));
    }

    /** Adds this frame's shift against the last one (in output pixels) to the correction. */
    private void stabilise(Bitmap frame, int w, int h) {
        int pw = PROFILE_WIDTH;
        int ph = Math.max(1, Math.round((float) PROFILE_WIDTH * frame.getHeight() / frame.getWidth()));
        int[] small = new int[pw * ph];
        Bitmap.createScaledBitmap(frame, pw, ph, true).getPixels(small, 0, pw, 0, 0, pw, ph);
        float[] columns = new float[pw];
        float[] rows = new float[ph];
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int p = small[y * pw + x];
                float grey = ((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3f;
                columns[x] += grey / ph;
                rows[y] += grey / pw;
            }
        }
        if (lastColumns != null && lastColumns.length == pw && lastRows.length == ph) {
            offsetX += bestShift(lastColumns, columns) * (float) w / pw;
            offsetY += bestShift(lastRows, rows) * (float) h / ph;
            offsetX = Math.max(-w * MAX_OFFSET, Math.min(w * MAX_OFFSET, offsetX));
            offsetY = Math.max(-h * MAX_OFFSET, Math.min(h * MAX_OFFSET, offsetY));
        }
        lastColumns = columns;
        lastRows = rows;
    }

    /** The shift s for which current[i + s] matches last[i] best. */
    private static int bestShift(float[] last, float[] current) {
        int best = 0;
        float bestScore = Float.MAX_VALUE;
        for (int s = -MAX_SHIFT; s <= MAX_SHIFT; s++) {
            float score = 0;
            int count = 0;
            for (int i = Math.max(0, -s); i < last.length && i + s < current.length; i++) {
                score += Math.abs(last[i] - current[i + s]);
                count++;
            }
            if (count > 0 && score / count < bestScore) {
                bestScore = score / count;
                best = s;
            }
        }
        return best;
    }

    private void resetStabilisation() {
        lastColumns = null;
        lastRows = null;
        offsetX = 0;
        offsetY = 0;
    }
}
