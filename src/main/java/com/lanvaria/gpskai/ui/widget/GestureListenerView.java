package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanvaria.core.detect.DetectorCallback;

import java.nio.ByteBuffer;

/**
 * Watches the stream's frames for movement. Each frame (JPEG, or RGBA of the frame size) is
 * brought to the frame size; with gesture detection on, it is reported only when it differs
 * strongly from the last reported frame (enough cells of a coarse grid changed colour), with
 * detection off every frame is reported. The report is the frame as RGBA bytes, and the view
 * shows the last reported frame.
 */
public class GestureListenerView extends View {

    private static final int GRID_WIDTH = 32;
    /** A cell changed when its R+G+B moved by more than this. */
    private static final int CELL_THRESHOLD = 90;
    /** A frame differs strongly when at least this share of the cells changed. */
    private static final float CHANGED_SHARE = 0.05f;

    private DetectorCallback callback;
    private int frameWidth, frameHeight;
    private boolean running, active = true, paused, gestureEnabled = true;
    private int[] lastCells;
    private Bitmap shown;
    private final Rect dest = new Rect();

    public GestureListenerView(Context context) {
        super(context);
    }

    public GestureListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDetectorCallBack(DetectorCallback callback) {
        this.callback = callback;
    }

    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void start() {
        running = true;
        paused = false;
    }

    public synchronized void stop() {
        running = false;
        lastCells = null;
    }

    /** Starts afresh: active again and the next frame reported whatever it shows. */
    public synchronized void restart() {
        stop();
        active = true;
        start();
    }

    /** Forgets the last reported frame, so the next one is reported. */
    public synchronized void reset() {
        lastCells = null;
    }

    /** Frames are dropped until the next start or restart. */
    public synchronized void onPause() {
        paused = true;
    }

    /** Inactive, frames are dropped (until setActive(true) or restart). */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** With detection off, every frame is reported. */
    public synchronized void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Takes one frame of the stream. */
    public void process(byte[] data) {
        int width, height;
        synchronized (this) {
            if (!running || !active || paused) {
                return;
            }
            width = frameWidth;
            height = frameHeight;
        }
        Bitmap frame = BitmapConverter.getInstance().toBitmap(data, width, height);
        if (frame == null) {
            return;
        }
        if (width > 0 && height > 0 && (frame.getWidth() != width || frame.getHeight() != height)) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int gh = Math.max(1, Math.round((float) GRID_WIDTH * frame.getHeight() / frame.getWidth()));
        int[] cells = new int[GRID_WIDTH * gh];
        Bitmap.createScaledBitmap(frame, GRID_WIDTH, gh, true).getPixels(cells, 0, GRID_WIDTH, 0, 0, GRID_WIDTH, gh);
        synchronized (this) {
            if (gestureEnabled && lastCells != null && lastCells.length == cells.length
                    && changedShare(lastCells, cells) < CHANGED_SHARE) {
                return;
            }
            lastCells = cells;
        }
        shown = frame;
        postInvalidate();
        if (callback != null) {
            callback.onDetected(toRgba(frame));
        }
    }

    private static float changedShare(int[] a, int[] b) {
        int changed = 0;
        for (int i = 0; i < a.length; i++) {
            int d = Math.abs((a[i] >> 16 & 0xff) - (b[i] >> 16 & 0xff)) + Math.abs((a[i] >> 8 & 0xff) - (b[i] >> 8 & 0xff))
                    + Math.abs((a[i] & 0xff) - (b[i] & 0xff));
            if (d > CELL_THRESHOLD) {
                changed++;
            }
        }
        return (float) changed / a.length;
    }

    /** The frame's pixels as R, G, B, A bytes, row after row. */
    private static byte[] toRgba(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        ByteBuffer out = ByteBuffer.allocate(pixels.length * 4);
        for (int p : pixels) {
            out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        return out.array();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = shown;
        if (frame != null) {
            dest.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, dest, null);
        }
    }
}
