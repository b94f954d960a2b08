package com.lanvaria.gpskai.ui.fragment;

/**
 * The search for a camera that joins the phone's hotspot (STA mode): the device list, always
 * searching until a camera answers.
 */
public class StaDeviceListFragment extends DeviceListFragment {
    @Override
    protected boolean isSearchMode() {
        return true;
    }
}
