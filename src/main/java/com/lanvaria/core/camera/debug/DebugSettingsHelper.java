package com.lanvaria.core.camera.debug;

import android.view.View;
import android.widget.TableLayout;

/**
 * The player's debug values (video and surface sizes, frame rate, source), which the player
 * itself keeps up to date in the table once a second.
 */
public class DebugSettingsHelper extends CameraSettingsHelper {

    @Override
    public void show(TableLayout table) {
        videoView.setHudView(table);
        table.setVisibility(View.VISIBLE);
    }
}
