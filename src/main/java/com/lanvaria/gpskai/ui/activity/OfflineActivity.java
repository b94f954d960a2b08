package com.lanvaria.gpskai.ui.activity;

import android.os.Bundle;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseActivity;

/**
 * The offline maps screen: its title and a message.
 */
public class OfflineActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
    }
}
