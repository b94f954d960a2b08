package com.lanvaria.gpskai.ui.widget.rxcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanvaria.core.control.MsgCallback;

/**
 * The two on-screen sticks. The direction stick's x is roll (Channel1), the other stick's x yaw
 * (Channel4); the throttle stick's y is throttle (Channel3), the other stick's y pitch (Channel2).
 * By default the right stick is the direction stick and the left one the throttle stick (setRight,
 * setGun). Every channel runs 0-255 with 128 at the centre; right and up give the higher values.
 * Each move is reported to the MsgCallback as onMessage with what 131078 and the four channels in
 * the message's Bundle; a release that leaves every channel at 128 is reported as onReset.
 * <p>
 * Stick points (setLeftRudderPoint, setRightRudderPoint) are in the same 0-255 scale with y growing
 * downwards: a point (x, y) gives the stick's channels x and 255 - y.
 */
public class ManualView extends RockerBgView {

    /** The what of the messages sent with the four channel values. */
    public static final int MSG_STICKS = 131078;

    private static final int CENTRE = 128;

    private static final int MODE_ROCKER = 0;
    private static final int MODE_CLASSICAL = 1;
    private static final int MODE_MOTION = 2;
    private static final int MODE_HIDDEN = 3;

    /** How far the direction stick may travel at speed level 0, 1 and 2. */
    private static final float[] SPEED_SCALES = {0.5f, 0.75f, 1f};

    /** One stick: its two channel values, where it is drawn and the finger holding it. */
    private static class Stick {
        /** Left 0 to right 255. */
        int x = CENTRE;
        /** Down 0 to up 255. */
        int up = CENTRE;
        float homeX;
        float homeY;
        float centreX;
        float centreY;
        int pointerId = -1;
    }

    private final Stick left = new Stick();
    private final Stick right = new Stick();
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MsgCallback callback;
    /** The direction stick is the right one. */
    private boolean directionRight = true;
    /** The throttle is the left stick's y. */
    private boolean throttleLeft = true;
    private int mode = MODE_ROCKER;
    /** The direction stick is driven by MotionView, not by touch. */
    private boolean motionState;
    private float speedScale = 1f;
    private float radius;

    public ManualView(Context context) {
        super(context);
        init();
    }

    public ManualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(4);
        basePaint.setColor(0x99FFFFFF);
        knobPaint.setStyle(Paint.Style.FILL);
    }

    /** The callback hears the sticks' current position at once, then every move. */
    public void setMsgCallback(MsgCallback callback) {
        this.callback = callback;
        report();
    }

    /** Puts the direction stick (roll and pitch) on the right, or on the left. */
    public void setRight(boolean right) {
        directionRight = right;
        invalidate();
    }

    /** Puts the throttle on the left stick, or on the right one; pitch takes the other stick. */
    public void setGun(boolean throttleLeft) {
        this.throttleLeft = throttleLeft;
        invalidate();
    }

    /** Speed level 0, 1 or 2: limits how far the direction stick can be pushed (half, 3/4, all). */
    public void setSpeed(int level) {
        speedScale = SPEED_SCALES[Math.max(0, Math.min(SPEED_SCALES.length - 1, level))];
    }

    /** Both sticks spring back to the centre when released. */
    public void setRockerMode(boolean on) {
        setMode(MODE_ROCKER, on);
    }

    /** The throttle stays where it is released, as on a classical transmitter. */
    public void setClassicalMode(boolean on) {
        setMode(MODE_CLASSICAL, on);
    }

    /** The direction stick follows the phone's tilt (MotionView); see setMotionModeN. */
    public void setMotionMode(boolean on) {
        setMode(MODE_MOTION, on);
    }

    /** The sticks show only while touched, centred where the finger lands. */
    public void setHiddenMode(boolean on) {
        setMode(MODE_HIDDEN, on);
    }

    /** Turns motion control of the direction stick on (it ignores touches) or pauses it. */
    public void setMotionModeN(boolean on) {
        motionState = on;
        if (on) {
            directionStick().pointerId = -1;
        }
        invalidate();
    }

    public boolean getMotionState() {
        return motionState;
    }

    /** Whether the direction stick, the one MotionView drives, is the left one. */
    public boolean isLeftRudder() {
        return !directionRight;
    }

    public void setLeftRudderPoint(Point point) {
        setPoint(left, point);
    }

    public void setRightRudderPoint(Point point) {
        setPoint(right, point);
    }

    private void setPoint(Stick stick, Point point) {
        stick.x = clamp(point.x);
        stick.up = clamp(255 - point.y);
        invalidate();
    }

    /**
     * Switches to a mode (or back to the rocker mode when the current one is turned off). Both
     * sticks go back to the centre, and the callback hears it.
     */
    private void setMode(int newMode, boolean on) {
        if (on) {
            mode = newMode;
        } else if (mode == newMode) {
            mode = MODE_ROCKER;
        }
        motionState = mode == MODE_MOTION;
        for (Stick stick : new Stick[]{left, right}) {
            stick.x = CENTRE;
            stick.up = CENTRE;
            stick.pointerId = -1;
            stick.centreX = stick.homeX;
            stick.centreY = stick.homeY;
        }
        report();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w * 0.15f, h * 0.3f);
        float margin = radius * 1.6f;
        left.homeX = margin;
        right.homeX = w - margin;
        left.homeY = right.homeY = h - margin;
        for (Stick stick : new Stick[]{left, right}) {
            stick.centreX = stick.homeX;
            stick.centreY = stick.homeY;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = event.getX(index);
                float y = event.getY(index);
                Stick stick = x < getWidth() / 2f ? left : right;
                if (stick.pointerId != -1 || isMotionDriven(stick)) {
                    break;
                }
                if (mode == MODE_HIDDEN) {
                    stick.centreX = x;
                    stick.centreY = y;
                } else if (Math.hypot(x - stick.centreX, y - stick.centreY) > radius * 1.5f) {
                    // Touches away from the stick are left to the views below.
                    break;
                }
                stick.pointerId = event.getPointerId(index);
                moveStick(stick, x, y);
                report();
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean moved = false;
                for (Stick stick : new Stick[]{left, right}) {
                    int i = stick.pointerId == -1 ? -1 : event.findPointerIndex(stick.pointerId);
                    if (i >= 0) {
                        moved |= moveStick(stick, event.getX(i), event.getY(i));
                    }
                }
                if (moved) {
                    report();
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(index);
                for (Stick stick : new Stick[]{left, right}) {
                    if (stick.pointerId == id) {
                        release(stick);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                for (Stick stick : new Stick[]{left, right}) {
                    if (stick.pointerId != -1) {
                        release(stick);
                    }
                }
                break;
        }
        return left.pointerId != -1 || right.pointerId != -1
                || event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    /** Puts the stick's point under the finger, kept inside its circle. Returns whether it moved. */
    private boolean moveStick(Stick stick, float x, float y) {
        float dx = x - stick.centreX;
        float dy = y - stick.centreY;
        float limit = stick == directionStick() ? radius * speedScale : radius;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > limit) {
            dx = dx * limit / distance;
            dy = dy * limit / distance;
        }
        int across = clamp(Math.round(CENTRE + dx / radius * CENTRE));
        int up = clamp(Math.round(CENTRE - dy / radius * CENTRE));
        boolean moved = across != stick.x || up != stick.up;
        stick.x = across;
        stick.up = up;
        return moved;
    }

    /** The finger left the stick: it springs back, except the throttle in the classical mode. */
    private void release(Stick stick) {
        stick.pointerId = -1;
        stick.x = CENTRE;
        if (!(mode == MODE_CLASSICAL && stick == throttleStick())) {
            stick.up = CENTRE;
        }
        stick.centreX = stick.homeX;
        stick.centreY = stick.homeY;
        report();
        invalidate();
    }

    private Stick directionStick() {
        return directionRight ? right : left;
    }

    private Stick throttleStick() {
        return throttleLeft ? left : right;
    }

    private Stick other(Stick stick) {
        return stick == left ? right : left;
    }

    private boolean isMotionDriven(Stick stick) {
        return motionState && stick == directionStick();
    }

    /** Sends the four channels: onReset when all are at the centre, onMessage otherwise. */
    private void report() {
        if (callback == null) {
            return;
        }
        int roll = directionStick().x;
        int yaw = other(directionStick()).x;
        int throttle = throttleStick().up;
        int pitch = other(throttleStick()).up;
        Message msg = Message.obtain();
        msg.what = MSG_STICKS;
        Bundle data = new Bundle();
        data.putInt("Channel1", roll);
        data.putInt("Channel2", pitch);
        data.putInt("Channel3", throttle);
        data.putInt("Channel4", yaw);
        msg.setData(data);
        if (roll == CENTRE && pitch == CENTRE && throttle == CENTRE && yaw == CENTRE) {
            callback.onReset(msg);
        } else {
            callback.onMessage(msg);
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStick(canvas, left);
        drawStick(canvas, right);
    }

    private void drawStick(Canvas canvas, Stick stick) {
        if (mode == MODE_HIDDEN && stick.pointerId == -1) {
            return;
        }
        canvas.drawCircle(stick.centreX, stick.centreY, radius, basePaint);
        float knobX = stick.centreX + (stick.x - CENTRE) * radius / CENTRE;
        float knobY = stick.centreY - (stick.up - CENTRE) * radius / CENTRE;
        // Orange while the phone's tilt drives the stick, white otherwise.
        knobPaint.setColor(isMotionDriven(stick) ? Color.rgb(255, 152, 0) : 0xCCFFFFFF);
        canvas.drawCircle(knobX, knobY, radius * 0.35f, knobPaint);
    }
}
