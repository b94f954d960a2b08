package com.lanvaria.gpskai.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A popup list under an anchor view, one row per map entry in the map's order: the key is the
 * value a row selects (e.g. a resolution level), the value the icon resource the row shows.
 * Tapping a row reports it and closes the popup.
 */
public class OverlayView extends PopupWindow {

    /** A row was chosen: its key, its icon resource and its position in the list. */
    public interface OnResultListener {
        void onResult(int code, Integer cmd, int result);
    }

    private final List<View> rows = new ArrayList<>();
    private OnResultListener listener;
    private boolean active = true;

    public OverlayView(Context context, Map<Integer, Integer> items) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        int padding = size / 6;
        int position = 0;
        for (Map.Entry<Integer, Integer> entry : items.entrySet()) {
            final int code = entry.getKey();
            final Integer icon = entry.getValue();
            final int index = position++;
            ImageView row = new ImageView(context);
            row.setImageResource(icon);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> {
                if (!active) {
                    return;
                }
                dismiss();
                if (listener != null) {
                    listener.onResult(code, icon, index);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(size, size));
            rows.add(row);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x99000000));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnPopItemClickListener(OnResultListener listener) {
        this.listener = listener;
    }

    /** An inactive popup shows its rows dimmed and ignores taps on them. */
    public void setActive(boolean active) {
        this.active = active;
        for (View row : rows) {
            row.setAlpha(active ? 1f : 0.4f);
        }
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
