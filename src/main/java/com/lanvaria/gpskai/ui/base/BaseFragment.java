package com.lanvaria.gpskai.ui.base;

import androidx.fragment.app.Fragment;

import com.lanvaria.gpskai.ui.MainApplication;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {
    /** The application, for its settings and the device's state. */
    protected MainApplication app = MainApplication.getInstance();
    protected final String logTag = getClass().getSimpleName();
}
