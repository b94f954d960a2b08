package com.lanvaria.core.record;

import com.jieli.lib.dv.control.player.OnRecordStateListener;

/**
 * Hears a local recording: ready, failed, stopped, and the bare name of the file it completed
 * (the file lies in StoragePaths.recordDir).
 */
public interface RecordStateListener extends OnRecordStateListener {
    void onStart();

    @Override
    void onError(String message);

    void onStop();

    void onCompletion(String fileName);
}
