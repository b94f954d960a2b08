/*
 * Answers the stop dialog for leaving PlaybackActivity while recording: confirm stops recording
 * and then goes back 100 ms later through DelayedPlaybackRunnable; cancel leaves the activity as
 * it is.
 */
package com.lanvaria.gpskai.video.record;

import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.util.HandlerUtils;

class StopPlaybackCallback
        implements StopRecordingCallback {

    final PlaybackActivity playbackActivity;

    StopPlaybackCallback(PlaybackActivity playbackActivity){
        this.playbackActivity = playbackActivity;
    }

    @Override
    public void onConfirm() {
        playbackActivity.stopRecording();

        HandlerUtils.postDelayed(new DelayedPlaybackRunnable(this), 100);

    }

    @Override
    public void onCancel() {

    }
}
