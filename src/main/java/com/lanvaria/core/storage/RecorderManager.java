/*
 * Keeps one shared FileStore, created on first use from the app's current video settings and
 * dropped by release.
 */
package com.lanvaria.core.storage;

import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.StreamFormatHelper;

public final class RecorderManager {
    private static volatile FileStore recorder;

    private static FileStore createRecorder(RealtimeStream rtStream) {
        return RecorderFactory.createRecorder(rtStream, StreamFormatHelper.getVideoConfig(MainApplication.getInstance().getSettings().getConfig()));
    }

    /**
     * Double-checked locking on the volatile field; the stream is used only on creation, so later
     * calls get the existing recorder whatever stream they pass.
     */
    public static FileStore getRecorder(RealtimeStream rtStream) {
        if (recorder == null) {
            synchronized (RecorderManager.class) {
                if (recorder == null) {
                    recorder = createRecorder(rtStream);
                }
            }
        }
        return recorder;
    }

    /**
     * Closing and nulling under the class lock lets the next getRecorder build afresh from
     * then-current settings.
     */
    public static synchronized void release() {
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
    }
}
