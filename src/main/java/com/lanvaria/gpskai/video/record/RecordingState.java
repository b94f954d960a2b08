/*
 * Lists the actions whose outcome depends on whether local recording runs: IdleRecordingState acts
 * at once, ActiveRecordingState asks to stop first, and LocalRecording holds the current one.
 */
package com.lanvaria.gpskai.video.record;

import com.roughike.bottombar.BottomBar;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;

public interface RecordingState {
    // Common operations
    void gotoFullscreen(BaseFragment fragment);

    void gotoGallery(BaseActivity context, BottomBar bottomBar);

    void gotoSettings(BaseActivity context, BottomBar bottomBar);

    void returnBack(BaseActivity context);

    void startRecording(BaseActivity context);

    void startRecording(BaseFragment fragment);
}
