package com.lanvaria.gpskai.util.common.listener;

/**
 * Hears that a step (e.g. a dialog) has finished, with its result.
 */
public interface CompletedListener<T> {
    void onCompleted(T val);
}
