/*
 * Result handler for the EpEditor call in MixTask: a reports status 2 with the error, and
 * onSuccess sets musicPath to basePath + ".mp3" and then mixes it into the task's video.
 */
package com.lanvaria.gpskai.util.mix;

import io.microshow.rxffmpeg.c_2;

class ConcatCallback
        implements c_2 {

    final MixTask task;
    final String basePath;

    ConcatCallback(MixTask task, String basePath){
        this.task = task;
        this.basePath = basePath;
    }

    public void a(String error) {
        task.mixer.sendStatusAccess(2, error);
    }

    public void onSuccess() {
        task.mixer.musicPath = basePath + ".mp3";
        task.mixer.mixAudioAccess(task.videoPath);
    }
}
