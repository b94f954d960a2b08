/*
 * Holds the current RecordingState for the whole process as a one-constant enum, and passes every
 * action call to that state. It starts as IdleRecordingState, and setState swaps the behaviour.
 * isRecording is true only while an ActiveRecordingState is set.
 */
package com.lanvaria.gpskai.video.record;

import com.roughike.bottombar.BottomBar;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;

public enum LocalRecording {

    INSTANCE;

    private RecordingState userOperation = new IdleRecordingState();

    public void gotoFullscreen(BaseFragment fragment) {
        userOperation.gotoFullscreen(fragment);
    }

    public void gotoGallery(BaseActivity context, BottomBar bottomBar) {
        userOperation.gotoGallery(context, bottomBar);
    }

    public void gotoSettings(BaseActivity context, BottomBar bottomBar) {
        userOperation.gotoSettings(context, bottomBar);
    }

    public boolean isRecording() {
        return userOperation instanceof ActiveRecordingState;
    }

    public void returnBack(BaseActivity context) {
        userOperation.returnBack(context);
    }

    /**
     * There is no null check, so setting null makes each forwarding call throw a
     * NullPointerException.
     */
    public void setState(RecordingState state) {
        this.userOperation = state;
    }

    public void startRecording(BaseFragment fragment) {
        userOperation.startRecording(fragment);
    }

    public void startRecording(BaseActivity context) {
        userOperation.startRecording(context);
    }
}
