package com.lanvaria.gpskai.util;

import java.util.Date;

/**
 * The log of a flight: when it began and the telemetry lines recorded since, as Flight.txt gets it.
 */
public class FlightLog {
    private long began = System.currentTimeMillis();
    private Date date = new Date(began);
    private final StringBuilder lines = new StringBuilder();

    /** Seconds from the log's beginning to now (milliseconds). */
    public long secondsSince(long now) {
        return (now - began) / 1000;
    }

    /** Dates the log's heading. */
    public void start(Date date) {
        this.date = date;
    }

    public synchronized void add(String line) {
        lines.append(line).append('\n');
    }

    /** Empties the log: a new one begins now. */
    public synchronized void flush() {
        lines.setLength(0);
        began = System.currentTimeMillis();
    }

    @Override
    public synchronized String toString() {
        return "Flight " + date + ", " + secondsSince(date.getTime()) + " s\n" + lines;
    }
}
