/*
 * Stand-in for the BottomBar library's tab-select listener (com.roughike.bottombar): hears the id
 * of the tab that was selected.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
