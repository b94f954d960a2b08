package com.lanvaria.gpskai.ui.widget.rxcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim control: a short bar along the view's longer side with a marker at the trim, 0-255 with
 * 128 in the middle. A tap on the right (or upper) half moves it one step up, on the left (or
 * lower) half one step down. Every change, also one made with setPosition, goes to the listener.
 */
public class MicroTrimView extends View {

    /** Hears the trim's new value, 0-255. */
    public interface OnTrimChangeListener {
        void onTrimChanged(int trim);
    }

    private static final int MAX = 255;
    private static final int CENTRE = 128;
    /** How far one tap moves the trim. */
    private static final int STEP = 4;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTrimChangeListener listener;
    private int position = CENTRE;

    public MicroTrimView(Context context) {
        super(context);
        initPaints();
    }

    public MicroTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        trackPaint.setStrokeWidth(4);
        trackPaint.setColor(0x99FFFFFF);
        markerPaint.setColor(Color.rgb(255, 152, 0));
    }

    public void setTrimListener(OnTrimChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the trim (kept within 0-255) and tells the listener. */
    public void setPosition(int position) {
        this.position = Math.max(0, Math.min(MAX, position));
        invalidate();
        if (listener != null) {
            listener.onTrimChanged(this.position);
        }
    }

    private boolean isHorizontal() {
        return getWidth() >= getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean up = isHorizontal() ? event.getX() > getWidth() / 2f : event.getY() < getHeight() / 2f;
            setPosition(position + (up ? STEP : -STEP));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float share = position / (float) MAX;
        if (isHorizontal()) {
            canvas.drawLine(0, h / 2, w, h / 2, trackPaint);
            canvas.drawLine(w / 2, 0, w / 2, h, trackPaint);
            canvas.drawCircle(share * w, h / 2, h / 3, markerPaint);
        } else {
            canvas.drawLine(w / 2, 0, w / 2, h, trackPaint);
            canvas.drawLine(0, h / 2, w, h / 2, trackPaint);
            canvas.drawCircle(w / 2, (1 - share) * h, w / 3, markerPaint);
        }
    }
}
