package com.lanvaria.gpskai.util;

/**
 * Records the drone's telemetry into the flight log while it is started: each update sets the six
 * values, longitude last, and then makes one line.
 */
public class TelemetryRecorder {
    private final FlightLog log;
    private boolean started;
    private int distance, height, speed, gpsSignal;
    private double latitude;

    public TelemetryRecorder(FlightLog log) {
        this.log = log;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setGpsSignal(int gpsSignal) {
        this.gpsSignal = gpsSignal;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        if (started) {
            log.add(System.currentTimeMillis() + "," + distance + "," + height + "," + speed + "," + gpsSignal
                    + "," + latitude + "," + longitude);
        }
    }
}
