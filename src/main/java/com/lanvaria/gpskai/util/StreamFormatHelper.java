package com.lanvaria.gpskai.util;

import android.content.SharedPreferences;

import com.lanvaria.core.storage.FileStore;

/**
 * Reads the live stream's format from the settings.
 */
public final class StreamFormatHelper {
    private StreamFormatHelper() {
    }

    /**
     * The recording settings: format (0 JPEG frames into AVI, 1 coded frames into MOV), size, frame
     * rate and audio sample rate under the live stream's keys, with the live stream's defaults, and
     * the camera index.
     */
    public static FileStore.VideoConfig getVideoConfig(SharedPreferences config) {
        FileStore.VideoConfig videoConfig = new FileStore.VideoConfig();
        videoConfig.format = config.getInt("live_v_format", 0);
        videoConfig.width = config.getInt("live_v_width", 640);
        videoConfig.height = config.getInt("live_v_height", 480);
        videoConfig.frameRate = config.getInt("live_v_fps", 30);
        videoConfig.audioTrack = config.getInt("live_a_sample", 8000);
        videoConfig.index = config.getInt("camera_index", 0);
        return videoConfig;
    }
}
