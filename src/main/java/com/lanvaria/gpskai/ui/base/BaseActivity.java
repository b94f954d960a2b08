package com.lanvaria.gpskai.ui.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's activities: shows fragments in a container under their tags.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the fragment in the container under its tag, reusing one already found by that tag, and adds
     * the change to the back stack so that back returns to the fragment shown before.
     */
    public void showFragment(int containerId, Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(tag);
        if (existing != null) {
            fragment = existing;
        }
        manager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Shows this very fragment in the container under its tag (the caller has chosen whether to reuse
     * one, and set its arguments), adding the change to the back stack as showFragment does.
     */
    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
