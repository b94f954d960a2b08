/*
 * Pages a fixed set of prebuilt views: each is added to the container when the pager asks for its
 * position and removed when it leaves. The view itself serves as the page's key.
 */
package com.lanvaria.gpskai.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages the settings panel: one ready-made view per page, each with its title for the tab strip.
 */
public class PagerSettingAdapter extends PagerAdapter {
    private final ArrayList<View> pages;
    private final ArrayList<String> titles;

    public PagerSettingAdapter(Context context, ArrayList<View> pages, ArrayList<String> titles) {
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages past the end of the titles list get no title; for example, three pages and two
        // titles leave the third null.
        return position < titles.size() ? titles.get(position) : null;
    }
}
