package com.lanvaria.gpskai.bean;

import android.graphics.PointF;

/**
 * One sample of a path drawn with a finger: where it is, when (ms from the press) and how far along
 * the path.
 */
public class TrackPoint {
    public PointF point;
    public float time;
    public float length;

    public TrackPoint(float x, float y, float time, float length) {
        this.point = new PointF(x, y);
        this.time = time;
        this.length = length;
    }
}
