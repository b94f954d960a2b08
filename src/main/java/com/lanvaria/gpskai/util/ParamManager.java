package com.lanvaria.gpskai.util;

import com.jieli.lib.dv.control.connect.response.SendResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets the camera's parameters: each one is a command of its own topic carrying the new value,
 * sent through CameraController.
 */
public final class ParamManager {
    private static final String TAG = "ParamManager";
    private static final ParamManager INSTANCE = new ParamManager();

    private ParamManager() {
    }

    public static ParamManager getInstance() {
        return INSTANCE;
    }

    public void setParam(final String topic, int value) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("value", String.valueOf(value));
        CameraController.getInstance().send(topic, params, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) Logger.error(TAG, "send " + topic + " failed");
            }
        });
    }
}
