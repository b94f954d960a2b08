/*
 * Splits a stream address at its first '?' into the codec and a query of key=value pairs joined by
 * '&'. The keys W, H, BR and FPS set the width, height, bit rate and frame rate of one
 * StreamFormat.
 */
package com.lanvaria.sdk.camera.stream;

import com.lanvaria.gpskai.icatch.data.entity.StreamFormat;

/**
 * Reads a stream format from the camera's stream address, codec?W=width&amp;H=height&amp;BR=bit
 * rate&amp;FPS=rate, e.g. "MJPG?W=640&amp;H=480&amp;BR=500000&amp;FPS=30". Missing numbers are 0.
 */
public final class StreamUrlParser {
    private StreamUrlParser() {
    }

    public static StreamFormat parse(String url) {
        int q = url.indexOf('?');
        // With no '?', the whole address is the codec, e.g. "H264" gives codec "H264" and every
        // number 0.
        String codec = q < 0 ? url : url.substring(0, q);
        StreamFormat format = new StreamFormat(codec, 0, 0, 0, 0);
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                // A pair is skipped when it has no '=', when its value is not an int or when its
                // key is unknown. A repeated key keeps its last value.
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                int value;
                try {
                    value = Integer.parseInt(pair.substring(eq + 1));
                } catch (NumberFormatException e) {
                    continue;
                }
                switch (pair.substring(0, eq)) {
                    case "W": format.width = value; break;
                    case "H": format.height = value; break;
                    case "BR": format.bitRate = value; break;
                    case "FPS": format.frameRate = value; break;
                    default: break;
                }
            }
        }
        return format;
    }
}
