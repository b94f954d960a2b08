/*
 * Draws a circular menu: a translucent disc with eight slots on an outer ring and four on an inner
 * ring, each filled by a Drawable set per index. Positions are derived from the view's current
 * size on every draw and every hit test, so no layout is cached. onTouchEvent maps a touch to a
 * slot id through hit and passes it to the OnControlClickListener. setSelectState only changes
 * which outer slot gets the highlight disc.
 */
package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.core.control.OnControlClickListener;

/**
 * A round menu: up to 8 outer icons on a ring (ids 0-7) around up to 4 inner icons (ids
 * 100-103). Tapping an icon reports its id; the selected outer item gets a highlight behind it.
 */
public class CircleImageView extends View {

    private static final int OUTER_COUNT = 8;
    private static final int INNER_COUNT = 4;
    /**
     * Inner ids start at 100, so they never collide with the outer indexes 0-7.
     */
    private static final int INNER_ID_BASE = 100;

    /**
     * Empty slots are skipped both when drawing and when hit-testing, so an unset item cannot be
     * tapped.
     */
    private final Drawable[] outerIcons = new Drawable[OUTER_COUNT];
    private final Drawable[] innerIcons = new Drawable[INNER_COUNT];
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 matches no loop index, so at start nothing is highlighted.
     */
    private int selected = -1;
    /**
     * The id hit at ACTION_DOWN, compared with the id hit at ACTION_UP; it is -1 while no press is
     * in progress.
     */
    private int pressedId = -1;
    private OnControlClickListener listener;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0x66000000);
        selectPaint.setColor(0xAAFF9800);
    }

    /**
     * index must be 0-7 here and 0-3 for inner icons, otherwise the array store throws.
     */
    public void setOuterIcon(int index, Drawable icon) {
        outerIcons[index] = icon;
        invalidate();
    }

    public void setInnerIcon(int index, Drawable icon) {
        innerIcons[index] = icon;
        invalidate();
    }

    public void setOnMenuClickListener(OnControlClickListener listener) {
        this.listener = listener;
    }

    /** Highlights the outer item with this index; any other value highlights none. */
    public void setSelectState(int index) {
        selected = index;
        invalidate();
    }

    private float radius() {
        // Half the shorter side, so the disc fits inside a view that is not square.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Centre of an item: x at [0], y at [1]. */
    private float[] itemCentre(boolean outer, int index) {
        int count = outer ? OUTER_COUNT : INNER_COUNT;
        // The outer ring sits at 75% of the radius and the inner ring at 35%.
        float ring = radius() * (outer ? 0.75f : 0.35f);
        // Starts at -π/2, straight up, and goes clockwise because screen y grows downward. In a
        // 400x400 view the radius is 200 and the outer ring 150, so outer item 0 sits at (200, 50)
        // and item 2, at angle 0, at (350, 200).
        double angle = -Math.PI / 2 + 2 * Math.PI * index / count;
        return new float[]{getWidth() / 2f + (float) (ring * Math.cos(angle)),
                getHeight() / 2f + (float) (ring * Math.sin(angle))};
    }

    private float itemRadius() {
        // 15% of the radius, e.g. 30 at radius 200, so each icon gets a 60-pixel square.
        return radius() * 0.15f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), backgroundPaint);
        for (int i = 0; i < OUTER_COUNT; i++) {
            // The highlight is drawn before the icon so it sits behind it, with a radius 1.3 times
            // the icon's.
            if (i == selected) {
                float[] c = itemCentre(true, i);
                canvas.drawCircle(c[0], c[1], itemRadius() * 1.3f, selectPaint);
            }
            drawIcon(canvas, outerIcons[i], itemCentre(true, i));
        }
        for (int i = 0; i < INNER_COUNT; i++) {
            drawIcon(canvas, innerIcons[i], itemCentre(false, i));
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon, float[] c) {
        if (icon == null) {
            return;
        }
        int r = (int) itemRadius();
        icon.setBounds((int) c[0] - r, (int) c[1] - r, (int) c[0] + r, (int) c[1] + r);
        icon.draw(canvas);
    }

    /** The id of the item under the point, or -1. */
    private int hit(float x, float y) {
        // Uses the same 1.3 factor as the highlight, so the tap area is the highlighted disc:
        // radius 39 when the view's radius is 200.
        float reach = itemRadius() * 1.3f;
        // Outer slots are tested first, so where tap areas overlap, the outer id wins.
        for (int i = 0; i < OUTER_COUNT; i++) {
            float[] c = itemCentre(true, i);
            if (outerIcons[i] != null && Math.hypot(x - c[0], y - c[1]) <= reach) {
                return i;
            }
        }
        for (int i = 0; i < INNER_COUNT; i++) {
            float[] c = itemCentre(false, i);
            if (innerIcons[i] != null && Math.hypot(x - c[0], y - c[1]) <= reach) {
                return INNER_ID_BASE + i;
            }
        }
        return -1;
    }

    /** An item is reported when the finger goes down and up on the same one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedId = hit(event.getX(), event.getY());
                // Returning false when the press misses every item leaves the gesture to other
                // views, and this view then gets no ACTION_UP for that gesture.
                return pressedId != -1;
            case MotionEvent.ACTION_UP:
                int id = hit(event.getX(), event.getY());
                // Sliding from one item to another, or off every item, reports nothing.
                if (id != -1 && id == pressedId && listener != null) {
                    listener.onControlClick(id);
                }
                pressedId = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedId = -1;
                return true;
            default:
                // Moves and other events stay consumed only while a press on an item is in
                // progress.
                return pressedId != -1;
        }
    }
}
