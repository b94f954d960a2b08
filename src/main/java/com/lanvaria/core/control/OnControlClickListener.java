package com.lanvaria.core.control;

/**
 * Tap on one item of a control menu (CircleImageView): outer items report their slot 0-7,
 * inner items 100 + their slot.
 */
public interface OnControlClickListener {

    void onControlClick(int id);
}
