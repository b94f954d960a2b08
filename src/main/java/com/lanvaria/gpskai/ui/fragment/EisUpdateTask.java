package com.lanvaria.gpskai.ui.fragment;

/**
 * Runs a moment after the iCatch camera's image stabilisation was switched: the screen's switch
 * then shows what the camera holds.
 */
class EisUpdateTask implements Runnable {
    private final VideoIcatchFragment fragment;

    EisUpdateTask(VideoIcatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refreshRecordSwitch();
    }
}
