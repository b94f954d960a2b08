package com.lanvaria.gpskai.ui.widget.rxcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.lanvaria.core.control.MsgCallback;

/**
 * Motion control: while gravity sensing is on, the phone's tilt drives the direction stick. Tilting
 * right raises roll (Channel1), tilting the top edge away raises pitch (Channel2); both run 0-255
 * with 128 for the attitude the phone had when sensing started, and reach the ends at 30 degrees.
 * Each change is reported to the MsgCallback as onMessage with what 131077; the Bundle also holds
 * "degreeCurrent", the direction of the tilt in degrees (0 right, 90 forward), and "step", whether
 * the tilt is past the dead zone. The view shows the tilt as a ball in a ring, grey while sensing
 * is off.
 */
public class MotionView extends View implements SensorEventListener {

    /** The what of the messages sent with the tilt. */
    public static final int MSG_MOTION = 131077;

    private static final int CENTRE = 128;
    /** Tilt, in degrees, that gives a channel's full range. */
    private static final float MAX_TILT = 30f;
    /** Tilts smaller than this, in degrees, count as level. */
    private static final float DEAD_ZONE = 3f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MsgCallback callback;
    private SensorManager sensorManager;
    private boolean gravityOn;
    /** The attitude that counts as level is taken from the first reading after sensing starts. */
    private boolean levelTaken;
    private float levelRoll;
    private float levelPitch;
    private int channel1 = CENTRE;
    private int channel2 = CENTRE;

    public MotionView(Context context) {
        super(context);
        initPaints();
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(0x99FFFFFF);
    }

    /** Starts listening to the accelerometer. */
    public void init() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.unregisterListener(this);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        levelTaken = false;
    }

    /** Stops listening, puts the stick back to the centre and reports onReset. */
    public void reset() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        channel1 = CENTRE;
        channel2 = CENTRE;
        if (callback != null) {
            callback.onReset(buildMessage(0, false));
        }
        invalidate();
    }

    /** Turns gravity sensing on (tilt is sent, from a new level attitude) or off. */
    public void setGrayFlagr(boolean on) {
        gravityOn = on;
        levelTaken = false;
        invalidate();
    }

    public void setMsgCallback(MsgCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!gravityOn) {
            return;
        }
        // Accelerometer axes turned into the screen's axes for the current display rotation.
        float[] v = event.values;
        float x;
        float y;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                x = -v[1];
                y = v[0];
                break;
            case Surface.ROTATION_180:
                x = -v[0];
                y = -v[1];
                break;
            case Surface.ROTATION_270:
                x = v[1];
                y = -v[0];
                break;
            default:
                x = v[0];
                y = v[1];
                break;
        }
        // The reading points away from the ground: a lowered right or top edge makes x or y
        // negative.
        float roll = tiltDegrees(-x);
        float pitch = tiltDegrees(-y);
        if (!levelTaken) {
            levelRoll = roll;
            levelPitch = pitch;
            levelTaken = true;
        }
        float dRoll = roll - levelRoll;
        float dPitch = pitch - levelPitch;
        boolean step = Math.hypot(dRoll, dPitch) > DEAD_ZONE;
        if (!step) {
            dRoll = 0;
            dPitch = 0;
        }
        int c1 = toChannel(dRoll);
        int c2 = toChannel(dPitch);
        if (c1 == channel1 && c2 == channel2) {
            return;
        }
        channel1 = c1;
        channel2 = c2;
        int degree = (int) ((Math.toDegrees(Math.atan2(dPitch, dRoll)) + 360) % 360);
        if (callback != null) {
            callback.onMessage(buildMessage(degree, step));
        }
        invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /** The angle, in degrees, whose sine is this share of gravity. */
    private static float tiltDegrees(float component) {
        float ratio = Math.max(-1f, Math.min(1f, component / SensorManager.GRAVITY_EARTH));
        return (float) Math.toDegrees(Math.asin(ratio));
    }

    private static int toChannel(float degrees) {
        int value = Math.round(CENTRE + degrees / MAX_TILT * CENTRE);
        return Math.max(0, Math.min(255, value));
    }

    private Message buildMessage(int degree, boolean step) {
        Message msg = Message.obtain();
        msg.what = MSG_MOTION;
        Bundle data = new Bundle();
        data.putInt("Channel1", channel1);
        data.putInt("Channel2", channel2);
        data.putInt("degreeCurrent", degree);
        data.putBoolean("step", step);
        msg.setData(data);
        return msg;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        ballPaint.setColor(gravityOn ? Color.rgb(255, 152, 0) : Color.GRAY);
        float ballX = cx + (channel1 - CENTRE) * radius / CENTRE;
        float ballY = cy - (channel2 - CENTRE) * radius / CENTRE;
        canvas.drawCircle(ballX, ballY, radius * 0.25f, ballPaint);
    }
}
