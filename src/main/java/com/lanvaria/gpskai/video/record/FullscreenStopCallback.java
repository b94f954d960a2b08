/*
 * Answers the stop dialog for fullscreen while recording: confirm stops the VideoFragment's
 * streaming and, 100 ms later through ReloadVideoRunnable, reopens playback with null; cancel does
 * nothing.
 */
package com.lanvaria.gpskai.video.record;

import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.util.HandlerUtils;

class FullscreenStopCallback
        implements StopRecordingCallback {

    final VideoFragment videoFragment;

    FullscreenStopCallback(VideoFragment videoFragment){
        this.videoFragment = videoFragment;
    }

    @Override
    public void onConfirm() {
        videoFragment.stopStreaming();

        HandlerUtils.postDelayed(new ReloadVideoRunnable(this), 100);
    }

    @Override
    public void onCancel() {

    }
}
