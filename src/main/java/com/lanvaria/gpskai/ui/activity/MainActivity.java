package com.lanvaria.gpskai.ui.activity;

import android.os.Bundle;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.fragment.browse.ContainerFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * The launcher activity: the fragment container above the bottom bar's tabs.
 */
public class MainActivity extends BaseActivity {
    private BottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                if (tabId == R.id.tab_gallery) {
                    showFragment(R.id.container, new ContainerFragment(), ContainerFragment.class.getSimpleName());
                }
            }
        });
    }
}
