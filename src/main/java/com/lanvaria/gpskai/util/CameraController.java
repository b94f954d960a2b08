package com.lanvaria.gpskai.util;

import com.jieli.lib.dv.control.connect.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnNotifyListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.gpskai.ui.MainApplication;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JieLi camera's command client: sends commands to the camera at the address in the settings;
 * the camera's replies go out through EventBus.
 */
public final class CameraController {
    private static CameraController instance;
    private DeviceClient client;
    private String clientAddress;
    private final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(CmdInfo info) {
            EventBus.getInstance().post(info);
        }
    };

    private CameraController() {
    }

    public static synchronized CameraController getInstance() {
        if (instance == null) instance = new CameraController();
        return instance;
    }

    public String getAddress() {
        return MainApplication.getInstance().getCameraAddress();
    }

    /** Asks for the list of files on the camera's card; the reply FILE_LIST carries it as JSON under "list". */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", String.valueOf(cameraType));
        send("FILE_LIST", params, response);
    }

    /** Asks for the covers of the videos; they then come on the thumbnail channel. */
    public void tryToRequestVideoCover(List<String> paths, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            params.put("path_" + i, paths.get(i));
        }
        send("MULTI_COVER_FIGURE", params, response);
    }

    /** Asks for num frames of the video from offset, interval ms apart; they then come on the thumbnail channel. */
    public void tryToRequestVideoContentThumbnail(String path, int offset, int interval, int num, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        params.put("offset", String.valueOf(offset));
        params.put("interval", String.valueOf(interval));
        params.put("num", String.valueOf(num));
        send("THUMBNAILS", params, response);
    }

    private synchronized void send(String topic, Map<String, String> params, SendResponse response) {
        String address = getAddress();
        if (client == null || !address.equals(clientAddress)) {
            if (client != null) client.close();
            client = new DeviceClient(notifyListener);
            client.create(address);
            clientAddress = address;
        }
        client.send(new CmdInfo(topic, params), response);
    }
}
