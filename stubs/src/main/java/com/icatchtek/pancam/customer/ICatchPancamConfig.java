/*
 * Stand-in for the iCatch SDK's preview configuration: keeps the preview cache time and whether
 * the transport stream is dumped (and where); nothing is dumped here.
 */
package com.icatchtek.pancam.customer;

public class ICatchPancamConfig {
    private static final ICatchPancamConfig INSTANCE = new ICatchPancamConfig();
    private int cacheTime, cacheLimit;
    private boolean dumpEnabled;
    private String dumpPath;

    public static ICatchPancamConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setPreviewCacheParam(int cacheTime, int cacheLimit) {
        this.cacheTime = cacheTime;
        this.cacheLimit = cacheLimit;
    }

    public synchronized int getPreviewCacheTime() {
        return cacheTime;
    }

    public synchronized void enableDumpTransportStream(boolean enable, String path) {
        dumpEnabled = enable;
        dumpPath = path;
    }

    public synchronized void disableDumpTransportStream(boolean disable) {
        dumpEnabled = !disable && dumpEnabled;
    }

    public synchronized boolean isDumpEnabled() {
        return dumpEnabled;
    }
}
