/*
 * Stand-in for the JieLi DV SDK's command client: send() hands each command to the in-process
 * stand-in camera at the address given to create(), reports 1 (sent) or -1 (no camera there), and
 * the camera's reply reaches the OnNotifyListener on the client's own thread.
 */
package com.jieli.lib.dv.control.connect;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.connect.listener.OnNotifyListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceClient {
    private final OnNotifyListener listener;
    private final ExecutorService receiver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DeviceClient");
        t.setDaemon(true);
        return t;
    });
    private volatile String address;

    public DeviceClient(OnNotifyListener listener) {
        this.listener = listener;
    }

    public boolean create(String address) {
        this.address = address;
        return StandInCamera.at(address) != null;
    }

    public void send(final CmdInfo cmd, SendResponse response) {
        final StandInCamera camera = address == null ? null : StandInCamera.at(address);
        if (camera == null) {
            response.onResponse(-1);
            return;
        }
        response.onResponse(1);
        receiver.execute(() -> listener.onNotify(camera.answer(cmd)));
    }

    public void close() {
        address = null;
        receiver.shutdown();
    }
}
