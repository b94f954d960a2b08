package com.lanvaria.core.listener;

import android.view.View;

/**
 * Hears taps and long presses on the items of a list, by position.
 */
public interface ItemClickListener {
    void onItemClick(View itemView, int position);

    void onItemLongClick(View itemView, int position);
}
