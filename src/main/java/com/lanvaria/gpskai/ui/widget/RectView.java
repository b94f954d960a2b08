package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay over the video that draws the tracked target (one rect, green) or candidate targets
 * (several rects, yellow, each labelled with the label and its number). With lines on, the
 * target's centre is also marked by two lines across the whole view.
 */
public class RectView extends View {

    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint candidatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Rect> rects = new ArrayList<>();
    private Rect target;
    private String label = "";
    private boolean lines;

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(2 * density);
        targetPaint.setColor(Color.GREEN);
        candidatePaint.setStyle(Paint.Style.STROKE);
        candidatePaint.setStrokeWidth(2 * density);
        candidatePaint.setColor(Color.YELLOW);
        textPaint.setColor(Color.YELLOW);
        textPaint.setTextSize(12 * density);
    }

    /** Shows one target rect (view coordinates) in place of anything drawn before. */
    public void setValue(Rect rect) {
        rects.clear();
        target = rect == null ? null : new Rect(rect);
        invalidate();
    }

    /** Shows candidate rects (view coordinates), each labelled label + number. */
    public void setRects(List<Rect> list, String label) {
        target = null;
        rects.clear();
        for (Rect rect : list) {
            rects.add(new Rect(rect));
        }
        this.label = label == null ? "" : label;
        invalidate();
    }

    /** Whether the target's centre is marked by lines across the view. */
    public void setLines(boolean lines) {
        this.lines = lines;
        invalidate();
    }

    public void clear() {
        target = null;
        rects.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < rects.size(); i++) {
            Rect rect = rects.get(i);
            canvas.drawRect(rect, candidatePaint);
            canvas.drawText(label + (i + 1), rect.left, rect.top - 4, textPaint);
        }
        if (target != null) {
            canvas.drawRect(target, targetPaint);
            if (lines) {
                canvas.drawLine(0, target.exactCenterY(), getWidth(), target.exactCenterY(), targetPaint);
                canvas.drawLine(target.exactCenterX(), 0, target.exactCenterX(), getHeight(), targetPaint);
            }
        }
    }
}
