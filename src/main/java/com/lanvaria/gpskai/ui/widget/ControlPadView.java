package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Vision control over the video frames: target tracking, follow, palm and gesture control.
 * Frames are looked at on a coarse grid (64 cells across). Moving regions are the cells that
 * differ strongly from the previous frame. A target, chosen by touch (track mode) or taken as the
 * largest moving region (follow and palm modes), is followed from frame to frame by searching
 * the neighbourhood for the region whose colours differ least from it. In gesture mode a large
 * moving region held for a few frames asks for a timed photo (the "com.lanvaria_take_photo"
 * broadcast); further gestures wait until setTimerActive(false). Obstacle mode looks for nothing.
 * <p>
 * Rects given to the listener are in view coordinates: frame pixels times the scale.
 */
public class ControlPadView {

    /** What the pad reports; calls come on the thread that passes the frames. */
    public interface OnTrackListener {
        /** The tracked target's place. */
        void onTargetRect(Rect rect);

        /** Moving regions the user can pick a target from (track mode, before a target). */
        void onTargetRects(List<Rect> rects);

        /** The target or the candidates are gone. */
        void onTargetLost();

        void onTrackingChanged(boolean tracking);
    }

    /** Modes: 0 palm control, 1 and 2 vision (tracking), 3 obstacle avoidance. */
    public static final int MODE_PALM = 0;
    public static final int MODE_OBSTACLE = 3;
    /** getTrackMode: 0 none, 1 a target picked by touch, 2 follow. */
    public static final int TRACK_NONE = 0;
    public static final int TRACK_TARGET = 1;
    public static final int TRACK_FOLLOW = 2;

    private static final int GRID_WIDTH = 64;
    /** A cell moved when its R+G+B changed by more than this. */
    private static final int MOTION_THRESHOLD = 90;
    /** The target is lost when the best match differs by more than this per cell (R+G+B). */
    private static final int LOST_THRESHOLD = 120;
    private static final int SEARCH_RADIUS = 6;
    private static final int MIN_REGION_CELLS = 4;
    private static final int LOCK_FRAMES = 5;
    private static final int GESTURE_FRAMES = 3;

    private final Context context;
    private OnTrackListener listener;
    private int mode;
    private boolean running, paused, trackMode, followMode, gestureMode, timerActive;
    private boolean tracking, manual;
    private int trackedFrames, gestureFrames;
    private float scaleX = 1, scaleY = 1;
    private int frameWidth, frameHeight;

    // The last frame on the grid, and the target on the grid with its colours.
    private int[] previous;
    private int gridWidth, gridHeight;
    private Rect target;
    private int[] template;
    private float[] pendingTouch;

    /** @param mode the starting mode, as for setMode */
    public ControlPadView(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setOnTrackListener(OnTrackListener listener) {
        this.listener = listener;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setTrackMode(boolean on) {
        trackMode = on;
    }

    public synchronized void setFollowMode(boolean on) {
        followMode = on;
    }

    public synchronized void setGestureMode(boolean on) {
        gestureMode = on;
        gestureFrames = 0;
    }

    /** Whether a gesture's photo countdown is running (gestures are ignored meanwhile). */
    public synchronized void setTimerActive(boolean active) {
        timerActive = active;
    }

    /** View pixels per frame pixel. */
    public synchronized void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void start() {
        running = true;
        paused = false;
        previous = null;
        gestureFrames = 0;
    }

    public synchronized void stop() {
        running = false;
        dropTarget();
        previous = null;
    }

    /** Holds frame handling until the next start. */
    public synchronized void onPause() {
        paused = true;
    }

    /** Drops the target and the frame history; the pad keeps running. */
    public synchronized void reset() {
        dropTarget();
        previous = null;
        gestureFrames = 0;
        pendingTouch = null;
    }

    /** Ends a target selection; with clear, the overlay is told to clear too. */
    public synchronized void cancelSelect(boolean clear) {
        running = false;
        pendingTouch = null;
        if (clear && listener != null) {
            listener.onTargetLost();
        }
    }

    /** false drops the target; true starts the pad so a target can be chosen. */
    public synchronized void setTracking(boolean on) {
        if (on) {
            running = true;
        } else {
            dropTarget();
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Running and not paused. */
    public synchronized boolean isActive() {
        return running && !paused;
    }

    /** Whether frames have a known size, so the pad can work on them. */
    public synchronized boolean isAvailable() {
        return frameWidth > 0 && frameHeight > 0;
    }

    public synchronized boolean isTracking() {
        return tracking;
    }

    /** Tracking a target that has been held for a few frames. */
    public synchronized boolean isLocked() {
        return tracking && trackedFrames >= LOCK_FRAMES;
    }

    /** Waiting for the user to pick a target. */
    public synchronized boolean isSelecting() {
        return running && trackMode && !tracking;
    }

    public synchronized boolean isTouchEnabled() {
        return running && !paused && trackMode;
    }

    /** Whether the target was picked by touch. */
    public synchronized boolean isManual() {
        return manual;
    }

    public synchronized boolean isPalmActive() {
        return running && mode == MODE_PALM;
    }

    public synchronized boolean isVisionActive() {
        return running && (mode == 1 || mode == 2);
    }

    public synchronized int getTrackMode() {
        if (trackMode) {
            return TRACK_TARGET;
        }
        return followMode ? TRACK_FOLLOW : TRACK_NONE;
    }

    /** Picks the target under this point of the view; it is taken from the next frame. */
    public synchronized void touchAt(float x, float y) {
        pendingTouch = new float[]{x / scaleX, y / scaleY};
    }

    /** A raw frame (JPEG, or RGBA of the frame size). */
    public void updateFrame(byte[] frame) {
        Bitmap bitmap = BitmapConverter.getInstance().toBitmap(frame, frameWidth, frameHeight);
        if (bitmap != null) {
            process(bitmap);
        }
    }

    /** A decoded frame. */
    public synchronized void process(Bitmap frame) {
        if (!running || paused || frame == null) {
            return;
        }
        int fw = frameWidth > 0 ? frameWidth : frame.getWidth();
        int fh = frameHeight > 0 ? frameHeight : frame.getHeight();
        int gw = GRID_WIDTH;
        int gh = Math.max(1, Math.round((float) GRID_WIDTH * frame.getHeight() / frame.getWidth()));
        int[] cells = new int[gw * gh];
        Bitmap.createScaledBitmap(frame, gw, gh, true).getPixels(cells, 0, gw, 0, 0, gw, gh);
        if (previous != null && (gw != gridWidth || gh != gridHeight)) {
            previous = null;
        }
        gridWidth = gw;
        gridHeight = gh;
        float cellW = (float) fw / gw;
        float cellH = (float) fh / gh;

        if (pendingTouch != null) {
            int cx = (int) (pendingTouch[0] / cellW);
            int cy = (int) (pendingTouch[1] / cellH);
            pendingTouch = null;
            int half = Math.max(2, gw / 10);
            Rect box = new Rect(cx - half, cy - half, cx + half, cy + half);
            if (box.intersect(0, 0, gw, gh)) {
                lockOn(box, cells, true);
            }
        } else if (tracking) {
            follow(cells);
        } else if (previous != null && mode != MODE_OBSTACLE) {
            List<Rect> regions = movingRegions(cells);
            if (gestureMode) {
                Rect largest = largest(regions);
                boolean gesture = largest != null && largest.width() * largest.height() * 20 >= gw * gh;
                gestureFrames = gesture ? gestureFrames + 1 : 0;
                if (gestureFrames >= GESTURE_FRAMES && !timerActive) {
                    timerActive = true;
                    gestureFrames = 0;
                    Intent intent = new Intent("com.lanvaria_take_photo");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } else if ((followMode || mode == MODE_PALM) && !regions.isEmpty()) {
                lockOn(largest(regions), cells, false);
            } else if (trackMode && listener != null) {
                List<Rect> shown = new ArrayList<>();
                for (Rect region : regions) {
                    shown.add(toView(region, cellW, cellH));
                }
                if (shown.isEmpty()) {
                    listener.onTargetLost();
                } else {
                    listener.onTargetRects(shown);
                }
            }
        }
        previous = cells;
        if (tracking && listener != null) {
            listener.onTargetRect(toView(target, cellW, cellH));
        }
    }

    private void lockOn(Rect box, int[] cells, boolean byTouch) {
        target = new Rect(box);
        template = copy(cells, target);
        manual = byTouch;
        trackedFrames = 0;
        if (!tracking) {
            tracking = true;
            if (listener != null) {
                listener.onTrackingChanged(true);
            }
        }
    }

    /** Moves the target to the best match near its last place, or drops it. */
    private void follow(int[] cells) {
        int w = target.width(), h = target.height();
        long best = Long.MAX_VALUE;
        int bestX = target.left, bestY = target.top;
        for (int dy = -SEARCH_RADIUS; dy <= SEARCH_RADIUS; dy++) {
            for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
                int left = target.left + dx, top = target.top + dy;
                if (left < 0 || top < 0 || left + w > gridWidth || top + h > gridHeight) {
                    continue;
                }
                long score = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        score += colourDifference(template[y * w + x], cells[(top + y) * gridWidth + left + x]);
                    }
                }
                if (score < best) {
                    best = score;
                    bestX = left;
                    bestY = top;
                }
            }
        }
        if (best == Long.MAX_VALUE || best / (w * h) > LOST_THRESHOLD) {
            dropTarget();
            return;
        }
        target.offsetTo(bestX, bestY);
        template = copy(cells, target);
        trackedFrames++;
    }

    private void dropTarget() {
        boolean was = tracking;
        tracking = false;
        target = null;
        template = null;
        trackedFrames = 0;
        if (was && listener != null) {
            listener.onTrackingChanged(false);
            listener.onTargetLost();
        }
    }

    /** Bounding boxes of the connected groups of moved cells, small groups left out. */
    private List<Rect> movingRegions(int[] cells) {
        boolean[] moved = new boolean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            moved[i] = colourDifference(cells[i], previous[i]) > MOTION_THRESHOLD;
        }
        List<Rect> regions = new ArrayList<>();
        int[] stack = new int[cells.length];
        for (int start = 0; start < cells.length; start++) {
            if (!moved[start]) {
                continue;
            }
            moved[start] = false;
            int size = 0, top = 0;
            stack[top++] = start;
            Rect box = null;
            while (top > 0) {
                int i = stack[--top];
                int x = i % gridWidth, y = i / gridWidth;
                size++;
                if (box == null) {
                    box = new Rect(x, y, x + 1, y + 1);
                } else {
                    box.union(x, y, x + 1, y + 1);
                }
                int[] next = {x > 0 ? i - 1 : -1, x + 1 < gridWidth ? i + 1 : -1,
                        y > 0 ? i - gridWidth : -1, y + 1 < gridHeight ? i + gridWidth : -1};
                for (int n : next) {
                    if (n >= 0 && moved[n]) {
                        moved[n] = false;
                        stack[top++] = n;
                    }
                }
            }
            if (size >= MIN_REGION_CELLS) {
                regions.add(box);
            }
        }
        return regions;
    }

    private static Rect largest(List<Rect> regions) {
        Rect largest = null;
        for (Rect region : regions) {
            if (largest == null || region.width() * region.height() > largest.width() * largest.height()) {
                largest = region;
            }
        }
        return largest;
    }

    private int[] copy(int[] cells, Rect box) {
        int[] out = new int[box.width() * box.height()];
        for (int y = 0; y < box.height(); y++) {
            System.arraycopy(cells, (box.top + y) * gridWidth + box.left, out, y * box.width(), box.width());
        }
        return out;
    }

    private Rect toView(Rect cells, float cellW, float cellH) {
        return new Rect(Math.round(cells.left * cellW * scaleX), Math.round(cells.top * cellH * scaleY),
                Math.round(cells.right * cellW * scaleX), Math.round(cells.bottom * cellH * scaleY));
    }

    private static int colourDifference(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }
}
