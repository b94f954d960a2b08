package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track with a round thumb on the left (off) or right (on). A tap
 * toggles it. Listeners can be given as {@link OnCheckedChangeListener} (typed with this class)
 * or as the plain CompoundButton listener.
 */
public class SwitchButton extends CompoundButton {

    /** Called when the checked state changes, by a tap or by setChecked. */
    public interface OnCheckedChangeListener extends CompoundButton.OnCheckedChangeListener {

        void onCheckedChanged(SwitchButton button, boolean isChecked);

        @Override
        default void onCheckedChanged(CompoundButton button, boolean isChecked) {
            onCheckedChanged((SwitchButton) button, isChecked);
        }
    }

    private static final int COLOR_ON = 0xFF4CAF50;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setBackground(null);
        setButtonDrawable(null);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (48 * density), widthMeasureSpec);
        int height = resolveSize((int) (28 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float inset = h * 0.1f;
        float radius = (h - 2 * inset) / 2;
        track.set(inset, inset, w - inset, h - inset);
        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        paint.setAlpha(isEnabled() ? 255 : 100);
        canvas.drawRoundRect(track, radius, radius, paint);
        float cx = isChecked() ? w - inset - radius : inset + radius;
        paint.setColor(Color.WHITE);
        paint.setAlpha(isEnabled() ? 255 : 160);
        canvas.drawCircle(cx, h / 2, radius - inset, paint);
    }
}
