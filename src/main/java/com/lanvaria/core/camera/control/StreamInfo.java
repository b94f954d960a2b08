package com.lanvaria.core.camera.control;

import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

/**
 * What a running preview stream carries: its video format.
 */
public class StreamInfo {
    private final ICatchVideoFormat videoFormat;

    public StreamInfo(ICatchVideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public ICatchVideoFormat getVideoFormat() {
        return videoFormat;
    }
}
