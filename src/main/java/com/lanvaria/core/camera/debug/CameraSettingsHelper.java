package com.lanvaria.core.camera.debug;

import android.view.View;
import android.widget.TableLayout;

import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;

/**
 * Shows values of the attached player in a table over the video (the HUD). Subtypes choose what
 * they show; hide empties the table and hides it.
 */
public abstract class CameraSettingsHelper {
    protected IjkVideoView videoView;

    public void attach(IjkVideoView videoView) {
        this.videoView = videoView;
    }

    public abstract void show(TableLayout table);

    public void hide(TableLayout table) {
        table.removeAllViews();
        table.setVisibility(View.GONE);
    }
}
