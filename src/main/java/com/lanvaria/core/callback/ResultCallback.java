package com.lanvaria.core.callback;

/**
 * Hears the value a dialog or task ends with (a filter dialog gives the chosen filter index).
 */
public interface ResultCallback {
    void onResult(Object result);
}
