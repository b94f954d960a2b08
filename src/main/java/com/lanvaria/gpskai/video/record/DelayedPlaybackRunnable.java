/*
 * Posted by StopPlaybackCallback after a confirm; when it runs, it calls goBack on that callback's
 * PlaybackActivity.
 */
package com.lanvaria.gpskai.video.record;

class DelayedPlaybackRunnable implements Runnable {

    final StopPlaybackCallback callback;

    DelayedPlaybackRunnable(StopPlaybackCallback callback){
        this.callback = callback;
    }

    public void run() {
        this.callback.playbackActivity.goBack();
    }
}
