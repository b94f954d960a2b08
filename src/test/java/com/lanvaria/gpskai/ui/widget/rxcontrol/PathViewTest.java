/*
 * Feeds touch events to a 500x400 PathView whose rocker is a RockerBgView that records each event
 * it receives as action, x, y and consumes it. drawL traces an L with the finger, and after the
 * lift the view replays that path to the rocker as DOWN, a run of MOVEs, then UP, advanced by
 * idling the main looper. The tests check the replayed path's shape and order, how the scale
 * changes the number of steps, that the plane is drawn at the rocker's last point, that stopReplay
 * halts sending and drawing, and the pace of the steps.
 */
package com.lanvaria.gpskai.ui.widget.rxcontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A path drawn with a finger on PathView, replayed as a plane that drives the rocker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathViewTest {
    /** What the rocker was sent: action, x, y. */
    private static final int PLANE = 0xFFFF8C00;
    /**
     * Cleared by drawL just before the lift, so only events from the lift onward remain.
     */
    private final List<float[]> rockerEvents = new ArrayList<>();
    private PathView view;

    @Before
    public void setUp() {
        RockerBgView rocker = new RockerBgView(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                rockerEvents.add(new float[] {event.getAction(), event.getX(), event.getY()});
                return true;
            }
        };
        view = new PathView(RuntimeEnvironment.getApplication());
        view.setRocker(rocker);
        // Gives the view its size and one draw before any touch arrives.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 400);
        view.draw(new Canvas(Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // The sleep and the 40 ms idle space the events apart. The idle also runs whatever the
        // view posted to the main looper.
        Thread.sleep(40);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /** Draws an L: right along y=100 from x=100 to 300, then down along x=300 to y=300. */
    private void drawL() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 + 50 * i, 100);
        }
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 300, 100 + 50 * i);
        }
        rockerEvents.clear();
        touch(MotionEvent.ACTION_UP, 300, 300);
    }

    /** Lets the replay run to its end; returns how many MOVEs the rocker got. */
    private int replayMoves() {
        // Gives 30 s of looper time in 300 ms slices, which the test relies on to reach the
        // replay's final UP.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        int moves = 0;
        for (float[] e : rockerEvents) {
            moves += e[0] == MotionEvent.ACTION_MOVE ? 1 : 0;
        }
        return moves;
    }

    @Test
    public void drawnPathIsReplayedAsPlaneDrivingTheRocker() throws InterruptedException {
        // The scale is set before drawL so that the first replay already uses it.
        view.setScale(1); // before any replay
        drawL();
        int moves = replayMoves();

        float[] first = rockerEvents.get(0);
        float[] last = rockerEvents.get(rockerEvents.size() - 1);
        assertEquals(MotionEvent.ACTION_DOWN, (int) first[0]);
        assertEquals(100f, first[1], 0.01f);
        assertEquals(100f, first[2], 0.01f);
        assertEquals(MotionEvent.ACTION_UP, (int) last[0]);
        assertEquals(300f, last[1], 1f);
        assertEquals(300f, last[2], 5f);
        // The plane follows the L, first right then down, never going back.
        float[] previous = first;
        for (float[] e : rockerEvents) {
            // Each point must lie on a leg of the L, y about 100 or x about 300. Since x and y
            // never decrease, the plane never turns back.
            assertTrue(Math.abs(e[2] - 100) < 0.5f || Math.abs(e[1] - 300) < 0.5f);
            assertTrue(e[1] >= previous[1] - 0.01f && e[2] >= previous[2] - 0.01f);
            previous = e;
        }
        assertTrue(moves > 50);

        // A wider scale (2) replays the same path in fewer steps, a finer one (0) in more.
        rockerEvents.clear();
        view.setScale(2);
        drawL();
        int fast = replayMoves();
        rockerEvents.clear();
        view.setScale(0);
        drawL();
        int slow = replayMoves();
        // Worked numbers: if scale 0 took 1000 moves, scale 2 must take about 300 and scale 1
        // about 700, each within 0.05 of the ratio.
        assertEquals(3000f / 10000f, (float) fast / slow, 0.05f);
        assertEquals(7000f / 10000f, (float) moves / slow, 0.05f);
    }

    @Test
    public void planeIsDrawnWhereTheRockerIsAndStopReplayStopsBoth() throws InterruptedException {
        drawL();
        // 100 ms lets the replay take a few steps, and the last recorded event is where the plane
        // should be drawn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        float[] at = rockerEvents.get(rockerEvents.size() - 1);
        Bitmap screen = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // PLANE is the ARGB color expected 2 pixels below the rocker's last point.
        assertEquals(PLANE, screen.getPixel((int) at[1], (int) at[2] + 2));

        view.stopReplay();
        int sent = rockerEvents.size();
        replayMoves();
        assertEquals(sent, rockerEvents.size());
        screen.eraseColor(0);
        view.draw(new Canvas(screen));
        // The pixel is compared on a bitmap erased to 0, so a stale plane cannot survive from the
        // earlier draw.
        assertEquals(0, screen.getPixel((int) at[1], (int) at[2] + 2));
    }

    @Test
    public void replayTakesOneStepEvery16msOfTheClock() throws InterruptedException {
        drawL(); // the path ends 40 ms before drawL returns
        int moves = 0;
        for (float[] e : rockerEvents) {
            moves += e[0] == MotionEvent.ACTION_MOVE ? 1 : 0;
        }
        // Only the 40 ms idle after the lift has passed, so at one step per 16 ms there is time
        // for about 2.5 steps, and at most 3 MOVEs are allowed.
        assertTrue("moves: " + moves, moves <= 3);
    }
}
