/*
 * Lets the user draw a one-finger trail inside an inset area, records it as timed samples, then
 * replays it. During replay a plane bitmap moves along the trail, and synthetic touch events are
 * sent to a RockerBgView. The touch handler drives a state value: -1 idle, 0 pressed, 1 moving, 2
 * drawing ended, 3 replaying. onDown starts a 40 ms sampler that appends lastPoint, which onMove
 * and addPoint keep updating. The trail ends on lift, cancel or leaving the bounds, and
 * checkAndReplay then either starts ReplayTask on the shared Handler or resets.
 */
package com.lanvaria.gpskai.ui.widget.rxcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.TrackPoint;

import java.util.ArrayList;

public class PathView extends View {

    private Path overlayPath;
    private Paint overlayPaint;
    /**
     * Sampling interval of recordTask in milliseconds; static, so every instance shares it.
     */
    private static int frameDelay = 40;
    private Matrix planeMatrix;
    /**
     * Divides the bounds width in computeScale; a larger value gives a larger speedRatio and so a
     * longer replay. The default matches setScale(1).
     */
    private float scaleRange=7000f;
    /**
     * Converts recorded milliseconds into ReplayTask clock units; stays 1 until a trail is
     * accepted.
     */
    private float speedRatio=1;
    private RockerBgView rocker;
    private TrackPoint lastPoint;
    private int state = -1;
    /**
     * Given in density-independent units and converted to pixels in initView before any use.
     */
    private int minLength=5;
    private int planeHalfWidth;
    private Path trailPath;
    private PathMeasure pathMeasure;
    private Paint paint;
    private Bitmap planeBitmap;
    /**
     * Offscreen bitmap holding the drawn trail; created on the first onDraw and cleared by reset.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private ReplayTask replayTask;
    private Rect bounds;
    private long startTime;


    private boolean recording=false;
    /**
     * While recording, appends the latest lastPoint every frameDelay ms. If the finger has not
     * moved, the same TrackPoint object is appended again with unchanged time and length.
     */
    private Runnable recordTask=new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            points.add(lastPoint);
            handler.postDelayed(this, frameDelay);
        }
    };

    /**
     * Samples in recording order with cumulative trail lengths; after reset, onDown adds the first
     * one with time 0 and length 0, which the interpolations below rely on.
     */
    private ArrayList<TrackPoint> points = new ArrayList<>();
    private Handler handler;
    private boolean showOverlay = false;


    public PathView(Context context) {
        super(context);
        initView(context);

    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public PathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(bounds,paint);             //用于查看在哪些地方能够触发事件
        // The cache is made lazily because the size is only known after layout; nothing has been
        // drawn into it on that first pass.
        if (cacheBitmap == null) {
            cacheBitmap =Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas =new Canvas(cacheBitmap);
        }else{
            canvas.drawBitmap(cacheBitmap,0,0,paint);
        }
        if (state == 3) {
            canvas.drawBitmap(planeBitmap, planeMatrix,paint);
        }
        if (showOverlay) {
            canvas.drawPath(overlayPath,overlayPaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the plane width keeps the centered plane fully inside the view; a 60
        // px plane in a 1080x800 view gives bounds (30,30)-(1050,770).
        planeHalfWidth = planeBitmap.getWidth() / 2;
        bounds = new Rect(planeHalfWidth,planeHalfWidth, w - planeHalfWidth, h - planeHalfWidth);
        prepareBounds();
    }

    private void prepareBounds() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent touch) {
        int action = touch.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press during replay cancels it; stopReplay sets state to -1, so the same press
                // can start a new trail below.
                if (state == 3) {
                    stopReplay();
                }
                //设置为 -1 表示没有触碰
                if (state != -1) {
                    break;
                }
                //在有效区域按下
                if (isInBounds(touch)) {
                    state = 0;
                    onDown(touch);
                    return true;
                }
                break;

            //移动事件的判断需要添加新的条件:状态值为1
            //如果按下的时候有效，下一次移动的时候肯定也是有效的。这里设置的状态值就是为了防止按下的时候无效，下次触发的移动事件不能继续移动。

            case MotionEvent.ACTION_MOVE:
                // Only a press that began inside the bounds can draw. onMove may set state 2 when
                // the finger leaves, and checkAndReplay then moves to 3 or -1, so later moves are
                // ignored.
                if (state == 1 | state == 0) {
                    state = 1;
                    onMove(touch);
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 点击的位置可能在有效位置，也可能不在，所以不能使用 isInBounds 方法。
                //第一次点击无效的话，就算后面移动到了有效位置上，也处理成无效的。

                if (state == 1 | state == 0) {
                    state = 2;
                    addPoint(touch);
                }
                break;
        }
        return super.onTouchEvent(touch);
    }

    public void setRocker(RockerBgView rockerView) {
        rocker = rockerView;
    }

    /**
     * Maps 0, 1, 2 to 10000, 7000, 3000; other values keep the current range. scaleRange is set
     * first because computeScale reads it.
     */
    public void setScale(int scale) {
        switch (scale){
            case 0:scaleRange=10000f;
                break;
            case 1 :scaleRange=7000f;
            break;
            case 2 :scaleRange=3000f;
            break;
        }
        if (replayTask == null) {
            return;
        }
        // currentDistance is a length along the trail, so it does not depend on speedRatio and can
        // be projected onto the new clock.
        float currentDistance = replayTask.currentDistance;
        float newRatio = computeScale();
        float newDistance=0;
        if (currentDistance == 0) {
            replayTask.distance=0;
            return;
        }
        // Interpolates the time of the segment that reaches currentDistance. With times 0, 1000,
        // 2000, lengths 0, 300, 500 and currentDistance 400: i=2, intervalRatio 0.5, new clock
        // 1500*newRatio. If no segment matches, newDistance stays 0.
        for (int i = 1; i < points.size(); i++) {
            if (currentDistance <= points.get(i).length) {
                float leftDistance = points.get(i - 1).time * newRatio;
                float intervalDistance = (points.get(i).time) * newRatio - leftDistance;
                float intervalRatio = (currentDistance - points.get(i - 1).length) / (points.get(i).length - points.get(i - 1).length);
                newDistance = leftDistance + (intervalRatio * intervalDistance);
                break;
            }
        }
        replayTask.distance=newDistance;
        this.speedRatio=newRatio;
    }

    /**
     * Coordinates are truncated to int; Rect.contains excludes the right and bottom edges.
     */
    private boolean isInBounds(MotionEvent ev) {
        return bounds.contains((int) ev.getX(), (int) ev.getY());
    }

    /**
     * A tap or tiny scribble stays under minLength pixels, so checkAndReplay resets instead of
     * replaying.
     */
    private boolean isLongEnough() {
        PathMeasure pathMeasure = new PathMeasure();
        //true的意思表示将整个路径封闭起来，然后再测量该路径
        pathMeasure.setPath(trailPath, false);
        return pathMeasure.getLength() > minLength;
    }

    /**
     * Returns to idle by clearing samples, trail, plane position and the cached drawing.
     */
    private void reset() {
        state=-1;
        points.clear();
        planeMatrix.reset();
        trailPath.reset();
        pathMeasure=new PathMeasure();
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Makes the whole replay last pathLength*scaleRange/width clock units, whatever the drawing
     * time. Example: length 500 over 2000 ms, width 1000, scaleRange 7000 gives
     * 500/(1000/7000)=3500, then 3500/2000=1.75. The replay ends after 3500/16, about 219 steps.
     */
    private float computeScale() {
        if (points.size() == 0) {
            return 1;
        } else {
            float pathLastTime = points.get(points.size() - 1).time;
            float pathDistance = points.get(points.size() - 1).length;
            float ratioDistance = pathDistance / (bounds.width() / scaleRange);
            return ratioDistance / pathLastTime;
        }


    }

    private void startRecording() {
        recording=true;
        // The first sample comes frameDelay after onDown, which already added the starting point.
        handler.postDelayed(recordTask, frameDelay);
    }

    private class ReplayTask implements Runnable {
        float currentDistance;
        long startStamp;
        int stepMs = 16;
        /**
         * Replay clock in recorded time times speedRatio; advanced by stepMs per run.
         */
        float distance = 0;
        int tick = 0;
        float planePos[];
        PathMeasure replayMeasure = new PathMeasure();
        /**
         * Set when an UP/DOWN pair was sent this run, so no MOVE follows in the same run.
         */
        boolean flipSent;

        public ReplayTask() {
            this.replayMeasure = new PathMeasure();
        }

        /**
         * Maps a clock value to a trail length by interpolating between the samples whose scaled
         * times bracket it, or returns -1 past the last. The first sample's time is 0, so the i-1
         * lookup needs i>=1. With speedRatio 1.75, times 0, 1000, 2000 and lengths 0, 300, 500,
         * clock 2000 gives 300+250/1750*200, about 328.6.
         */
        private float timeForDistance(float startDistance) {
            for (int i = 0; i < points.size(); i++) {
                if (startDistance == points.get(i).time * speedRatio) {
                    return points.get(i).length;
                }
                if (startDistance < points.get(i).time * speedRatio) {
                    return points.get(i - 1).length + (startDistance - points.get(i - 1).time * speedRatio) / ((points.get(i).time * speedRatio) - (points.get(i - 1).time * speedRatio)) * (points.get(i).length - points.get(i - 1).length);
                }
            }
            return -1;
        }

        @Override
        public void run() {
            // Runs until the clock passes the last sample's scaled time; the else branch then ends
            // the replay.
            if (state == 3 && distance <= points.get(points.size() - 1).time * speedRatio) {

                float pathDistance = timeForDistance(distance);
                if (pathDistance < 0) {
                    stopReplay();
                    return;
                }
                currentDistance = pathDistance;
                // getPosTan gives the point at that length, which becomes the plane's center.
                replayMeasure.setPath(trailPath, false);
                planePos = new float[2];
                float[] planeHead = new float[2];
                replayMeasure.getPosTan(pathDistance, planePos, planeHead);
                planeMatrix.reset();
                //使用图片的 x 值为减去展示的图片宽度的一半值
                planeMatrix.postTranslate(planePos[0] - planeBitmap.getWidth() / 2, planePos[1] - planeBitmap.getHeight() / 2);

                // Every 100th run after the first lifts the rocker gesture at the plane position
                // and presses a new one there.
                if (tick % 100 == 0 && distance != 0) {
                    rocker.onTouchEvent(MotionEvent.obtain(startStamp, System.currentTimeMillis() - startStamp, MotionEvent.ACTION_UP, planePos[0], planePos[1], 0));
                    startStamp = System.currentTimeMillis();
                    flipSent = true;

                    rocker.onTouchEvent(MotionEvent.obtain(startStamp, startStamp, MotionEvent.ACTION_DOWN, planePos[0], planePos[1], 0));
                }
                // The first run presses the rocker at the first sample, starting the gesture that
                // later MOVE events continue.
                if (distance == 0) {
                    startStamp = System.currentTimeMillis();
                    tick++;
                    rocker.onTouchEvent(MotionEvent.obtain(startStamp, startStamp, MotionEvent.ACTION_DOWN, points.get(0).point.x, points.get(0).point.y, 0));
                } else {
                    tick++;
                    if (!flipSent) {
                        flipSent = false;
                        rocker.onTouchEvent(MotionEvent.obtain(startStamp, System.currentTimeMillis() - startStamp, MotionEvent.ACTION_MOVE, planePos[0], planePos[1], 0));
                    }
                    flipSent = false;
                }
                postInvalidate();
                distance += stepMs;
                // Posts with a 300 ms delay on the run just before each restart; otherwise the
                // next step follows stepMs later, so the clock advances with time.
                if (tick % 100 == 0 && distance != 0)
                    handler.postDelayed(this, 300);
                else {
                    handler.postDelayed(this, stepMs);
                }

            } else {
                // Clears the trail and state, then lifts the rocker at the last plane position.
                stopReplay();
                rocker.onTouchEvent(MotionEvent.obtain(startStamp, System.currentTimeMillis() - startStamp, MotionEvent.ACTION_UP, planePos[0], planePos[1], 0));

            }
        }
    }

    private void startReplay() {
        replayTask = new ReplayTask();
        handler.post(replayTask);
    }

    public void stopReplay() {
        state = -1;
        // Drops any pending step so the plane stops moving after reset.
        handler.removeCallbacks(replayTask);
        reset();
    }

    private void stopRecording() {
        recording=false;
        handler.removeCallbacks(recordTask);
    }

    public void initView(Context context) {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        trailPath= new Path();
        pathMeasure = new PathMeasure();
        // Must load here because onSizeChanged reads the bitmap width.
        planeBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.plane_path);
        planeMatrix = new Matrix();
        // Created on the constructing thread, so recordTask and ReplayTask run there alongside the
        // touch handlers.
        handler = new Handler();
        float scale = getResources().getDisplayMetrics().density;
        // With density 3 this gives (int)(5 * 3 + 0.5) = 15.
        minLength = (int) (minLength * scale + 0.5f);


    }
    /**
     * Ends the trail on lift or cancel with a final sample, then stops sampling and validates.
     */
    public void addPoint(MotionEvent event) {
        trailPath.lineTo(event.getX(), event.getY());
        cacheCanvas.drawPath(trailPath, paint);
        float nowTime = System.currentTimeMillis() - startTime;
        pathMeasure.setPath(trailPath, false);
        lastPoint = new TrackPoint(event.getX(), event.getY(), nowTime, pathMeasure.getLength());
        points.add(lastPoint);

        stopRecording();
        invalidate();
        checkAndReplay();
    }
    /**
     * 一次路径接收完成之后接着判断该路径是否有效：
     * 路径长度足够时开始回放，否则重置。
     */

    private void checkAndReplay() {
        if (isLongEnough()) {
            state = 3;
            // Computed from the complete sample list before the replay reads it.
            speedRatio = computeScale();
            startReplay();
        } else {
            reset();
        }
    }

    /**
     * Pins a point to the bounds edges; with bounds (30,30)-(1050,770), (1100,10) becomes
     * (1050,30).
     */
    private float[] clampToBounds(float x, float y) {
        float[] pos = new float[2];
        if (x >= bounds.right) {
            pos[0] = bounds.right;
        } else if (x <= bounds.left) {
            pos[0] = bounds.left;
        } else {
            pos[0] = x;
        }
        if (y >= bounds.bottom) {
            pos[1] = bounds.bottom;
        } else if (y <= bounds.top) {
            pos[1] = bounds.top;
        } else {
            pos[1] = y;
        }
        return pos;
    }
    /**
     * Starts a trail at the press point and records the time origin. The event itself is changed
     * to ACTION_UP before it goes to the rocker, so the caller sees ACTION_UP afterwards.
     */
    public void onDown(MotionEvent event) {
        trailPath.moveTo(event.getX(), event.getY());
        planeMatrix.postTranslate(event.getX() - planeBitmap.getWidth() / 2, event.getY() - planeBitmap.getHeight() / 2);
        cacheCanvas.drawPath(trailPath, paint);

        startTime = System.currentTimeMillis();
        lastPoint = new TrackPoint(event.getX(), event.getY(), 0, 0);
        points.add(lastPoint);
        event.setAction(MotionEvent.ACTION_UP);
        rocker.onTouchEvent(event);

        startRecording();
        invalidate();
    }

    public void onMove(MotionEvent event) {
        float xPosition = event.getX();
        float yPosition = event.getY();
        float currentTime = System.currentTimeMillis() - startTime;
        if (!isInBounds(event)) {
            state = 2;
            float []newPos=clampToBounds(xPosition,yPosition);
            xPosition=newPos[0];
            yPosition=newPos[1];
        }
        trailPath.lineTo(xPosition, yPosition);
        cacheCanvas.drawPath(trailPath, paint);
        pathMeasure.setPath(trailPath, false);
        // The sample keeps the raw event coordinates, while its length comes from the clamped
        // trail.
        lastPoint = new TrackPoint(event.getX(), event.getY(), currentTime, pathMeasure.getLength());
        invalidate();

        // Leaving the bounds ends the trail without waiting for ACTION_UP.
        if (!isInBounds(event)) {
            points.add(lastPoint);
            stopRecording();
            checkAndReplay();
        }
    }

}
