package com.lanvaria.gpskai.util;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the preview stream's data rate: once a second it logs how many bytes the app received
 * over the network in that second.
 */
public final class StreamMonitor {
    private static final String TAG = "StreamMonitor";
    private static final StreamMonitor INSTANCE = new StreamMonitor();
    private Timer timer;
    private long lastBytes;

    private StreamMonitor() {
    }

    public static StreamMonitor getInstance() {
        return INSTANCE;
    }

    /** Starts watching; a second call while watching changes nothing. */
    public synchronized void start() {
        if (timer != null) return;
        lastBytes = TrafficStats.getUidRxBytes(Process.myUid());
        timer = new Timer("StreamMonitor", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long bytes = TrafficStats.getUidRxBytes(Process.myUid());
                if (bytes == TrafficStats.UNSUPPORTED) return;
                Logger.debug(TAG, "received " + (bytes - lastBytes) + " B/s");
                lastBytes = bytes;
            }
        }, 1000, 1000);
    }
}
