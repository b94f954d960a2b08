/*
 * Posted by FullscreenStopCallback after a confirm; when it runs, it reopens playback on that
 * callback's VideoFragment with a null argument.
 */
package com.lanvaria.gpskai.video.record;

class ReloadVideoRunnable implements Runnable {


    final FullscreenStopCallback callback;

    ReloadVideoRunnable(FullscreenStopCallback callback){
        this.callback = callback;
    }

    public void run() {
        this.callback.videoFragment.openPlayback(null);
    }
}
