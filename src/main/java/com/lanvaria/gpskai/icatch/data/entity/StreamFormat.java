package com.lanvaria.gpskai.icatch.data.entity;

/**
 * A preview stream's format: codec ("H264" or "MJPG"), size, bit rate and frame rate.
 */
public class StreamFormat {
    public String codecType;
    public int width, height, bitRate, frameRate;

    public StreamFormat(String codecType, int width, int height, int bitRate, int frameRate) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }
}
