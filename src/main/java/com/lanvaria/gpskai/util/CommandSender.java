package com.lanvaria.gpskai.util;

import com.jieli.lib.dv.control.connect.response.SendResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the flip commands to the camera through CameraController; the camera's FLIGHT_FLIP replies
 * come through EventBus.
 */
public final class CommandSender {
    private static final CommandSender INSTANCE = new CommandSender();

    private CommandSender() {
    }

    public static CommandSender getInstance() {
        return INSTANCE;
    }

    /** Asks the camera for a flip: FLIGHT_FLIP without a direction; the reply carries it as "fsd". */
    public void send(SendResponse response) {
        CameraController.getInstance().send("FLIGHT_FLIP", new LinkedHashMap<String, String>(), response);
    }

    /** Sends the flip in the direction the camera gave ("fsd"). */
    public void sendFlip(int direction, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("fsd", String.valueOf(direction));
        CameraController.getInstance().send("FLIGHT_FLIP", params, response);
    }
}
