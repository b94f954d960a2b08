package com.lanvaria.gpskai.util;

import android.app.Activity;
import android.os.Handler;

import com.jieli.lib.dv.control.connect.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnNotifyListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware file to the JieLi WiFi camera through the JieLi SDK's command client: the
 * command FW_UPGRADE with the file; the camera answers with the same topic, status "0" when it took
 * the file and starts updating itself.
 */
public final class FwUploadManager {
    public static final String TOPIC_FW_UPGRADE = "FW_UPGRADE";
    private static final long REPLY_TIMEOUT_S = 30;
    private static final FwUploadManager INSTANCE = new FwUploadManager();

    private FwUploadManager() {
    }

    public static FwUploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends StoragePaths.firmwareDir/fileName to the camera at the address ("" for the camera of
     * the settings, CameraController's). Blocks until the camera answers, so it runs off the main
     * thread; the caller reports the result on its handler. False when the file is missing, no
     * camera is there or it did not take the file.
     */
    public boolean upload(String fileName, String address, Handler handler, Activity activity) {
        File file = new File(StoragePaths.firmwareDir, fileName);
        if (!file.isFile()) {
            Logger.error("FwUploadManager", "no firmware " + file);
            return false;
        }
        String host = address.isEmpty() ? CameraController.getInstance().getAddress() : address;
        final BlockingQueue<CmdInfo> replies = new LinkedBlockingQueue<>();
        DeviceClient client = new DeviceClient(new OnNotifyListener() {
            @Override
            public void onNotify(CmdInfo info) {
                if (TOPIC_FW_UPGRADE.equals(info.getTopic())) {
                    replies.add(info);
                }
            }
        });
        try {
            client.create(host);
            Map<String, String> params = new LinkedHashMap<>();
            params.put("name", fileName);
            params.put("path", file.getPath());
            final int[] sent = {-1};
            client.send(new CmdInfo(TOPIC_FW_UPGRADE, params), new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    sent[0] = code;
                }
            });
            if (sent[0] != 1) {
                Logger.error("FwUploadManager", "no camera at " + host);
                return false;
            }
            CmdInfo reply = replies.poll(REPLY_TIMEOUT_S, TimeUnit.SECONDS);
            return reply != null && "0".equals(reply.getParams().get("status"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            client.close();
        }
    }
}
