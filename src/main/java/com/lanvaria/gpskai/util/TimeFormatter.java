package com.lanvaria.gpskai.util;

import java.util.Locale;

/**
 * Formats durations for the screen.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "mm:ss", or "h:mm:ss" from an hour on: 75 gives "01:15", 3725 gives "1:02:05". */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
