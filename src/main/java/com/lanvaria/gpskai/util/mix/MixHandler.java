package com.lanvaria.gpskai.util.mix;

import android.os.Handler;
import android.os.Looper;

/**
 * The mixer's handler: runs its steps and hands its status messages to the mixer (its callback) on
 * the main thread, whatever thread the editor calls back on. It adds no handling of its own.
 */
class MixHandler extends Handler {
    MixHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
