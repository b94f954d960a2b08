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
    private boolean connected;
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

    /** Asks the camera to describe itself; the reply DEVICE_INFO carries the description (MainApplication.setDeviceDescription). */
    public void tryToRequestDeviceInfo(SendResponse response) {
        send("DEVICE_INFO", new LinkedHashMap<String, String>(), response);
    }

    /** Asks the camera to take a photo on its card; the reply is APP_TAKE_PHOTO. */
    public void tryToTakePhoto(SendResponse response) {
        send("APP_TAKE_PHOTO", new LinkedHashMap<String, String>(), response);
    }

    /**
     * Asks the camera to start its live stream: camera type 0 is the front camera (OPEN_RT_STREAM),
     * any other the rear one (OPEN_PULL_RT_STREAM); format 0 JPEG frames, 1 H.264; fps frames a
     * second. The reply carries the stream opened: format, w, h and fps.
     */
    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("format", String.valueOf(format));
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        send(cameraType == 0 ? "OPEN_RT_STREAM" : "OPEN_PULL_RT_STREAM", params, response);
    }

    /** Asks the camera to stop the live stream of the camera type (as in tryToOpenRTStream). */
    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send(cameraType == 0 ? "CLOSE_RT_STREAM" : "CLOSE_PULL_RT_STREAM", new LinkedHashMap<String, String>(), response);
    }

    /** Turns the camera's intercom on or off; the reply RT_TALK_CTL carries the state as status "1"/"0". */
    public void tryToRTIntercom(boolean open, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", open ? "1" : "0");
        send("RT_TALK_CTL", params, response);
    }

    /** Turns the phone-screen push to the camera on or off at the size and frame rate; the reply is NET_SCR. */
    public void tryToStreamingPush(boolean open, int width, int height, int fps, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", open ? "1" : "0");
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        send("NET_SCR", params, response);
    }

    /** Asks whether the camera is recording: VIDEO_CTRL without a new state; the reply carries it. */
    public void tryToRequestRecordState(SendResponse response) {
        send("VIDEO_CTRL", new LinkedHashMap<String, String>(), response);
    }

    /** Whether the command client reached a camera at the address in the settings. */
    /** Starts (true) or stops the camera's recording on its card; the reply is VIDEO_CTRL. */
    public void tryToRecordVideo(boolean start, SendResponse response) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", start ? "1" : "0");
        send("VIDEO_CTRL", params, response);
    }

    /** Has the camera keep the loop-recording file it is writing; the reply is VIDEO_CYC_SAVEFILE. */
    public void tryToSaveCycleVideo(SendResponse response) {
        send("VIDEO_CYC_SAVEFILE", new LinkedHashMap<String, String>(), response);
    }

    public synchronized boolean isConnected() {
        connect();
        return connected;
    }

    /** Sends a command to the camera; the reply comes through EventBus. */
    synchronized void send(String topic, Map<String, String> params, SendResponse response) {
        connect();
        client.send(new CmdInfo(topic, params), response);
    }

    /**
     * Creates the client for the address in the settings (anew when the setting changed) and,
     * while no camera answered there, tries again.
     */
    private void connect() {
        String address = getAddress();
        if (client == null || !address.equals(clientAddress)) {
            if (client != null) client.close();
            client = new DeviceClient(notifyListener);
            clientAddress = address;
            connected = false;
        }
        if (!connected) connected = client.create(address);
    }
}
