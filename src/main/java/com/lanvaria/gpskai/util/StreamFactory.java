package com.lanvaria.gpskai.util;

import com.jieli.lib.dv.control.player.RealtimeStream;

/**
 * Makes the JieLi camera's live stream client. The SDK has one client for both of the connection's
 * protocols; the protocol is chosen when the stream is created on it: 0 create(port, address), the
 * stream comes from the camera's address; 1 create(port), it is received on a local port.
 */
public final class StreamFactory {
    private StreamFactory() {
    }

    /** A new, not yet created stream client for the protocol (0 or 1). */
    public static RealtimeStream create(int protocol) {
        return new RealtimeStream();
    }
}
