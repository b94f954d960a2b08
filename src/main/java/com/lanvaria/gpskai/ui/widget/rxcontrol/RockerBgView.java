package com.lanvaria.gpskai.ui.widget.rxcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The rocker's background: the stick area that takes touch events, from the finger or from a
 * PathView replaying a drawn path.
 */
public class RockerBgView extends View {
    public RockerBgView(Context context) {
        super(context);
    }

    public RockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
