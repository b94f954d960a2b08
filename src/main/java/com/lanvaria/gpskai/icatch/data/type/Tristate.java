package com.lanvaria.gpskai.icatch.data.type;

/**
 * The outcome of a camera call: NORMAL done, ABNORMAL refused or failed, INTERRUPTED cut short.
 */
public enum Tristate {
    NORMAL,
    ABNORMAL,
    INTERRUPTED
}
