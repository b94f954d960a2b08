/*
 * Feeds a list view with one text row per LanguageItem, reusing recycled rows. The list is held as
 * given, not copied, so the caller and this adapter share one list.
 */
package com.lanvaria.gpskai.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvaria.gpskai.bean.LanguageItem;

import java.util.List;

/**
 * The rows of a choice list (the settings' languages), each showing its item's value, on one
 * line when singleLine is set.
 */
public class LanguageAdapter extends BaseAdapter {
    private final Context context;
    private final List<LanguageItem> items;
    private final boolean singleLine;

    public LanguageAdapter(Context context, List<LanguageItem> items, boolean singleLine) {
        this.context = context;
        this.items = items;
        this.singleLine = singleLine;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they are not stable when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row was inflated here with the same single-line setting, so only its text
        // needs refreshing.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            row.setSingleLine(singleLine);
        }
        // String.valueOf turns a null value into the text "null" rather than throwing.
        row.setText(String.valueOf(items.get(position).getValue()));
        return row;
    }
}
