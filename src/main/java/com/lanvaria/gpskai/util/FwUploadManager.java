package com.lanvaria.gpskai.util;

import android.app.Activity;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a firmware file to the JieLi WiFi camera. The camera takes it on TCP port UPGRADE_PORT:
 * the file's length (4 bytes, high first), then its bytes; it answers one byte, 0 when it took the
 * file and starts updating itself.
 */
public final class FwUploadManager {
    public static final int UPGRADE_PORT = 2230;
    private static final FwUploadManager INSTANCE = new FwUploadManager();

    private FwUploadManager() {
    }

    public static FwUploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends StoragePaths.firmwareDir/fileName to the camera at the address ("" for the connected
     * camera's, CameraController's). Blocks until the camera answers, so it runs off the main
     * thread; the caller reports the result on its handler. False when the file is missing or the
     * camera did not take it.
     */
    public boolean upload(String fileName, String address, Handler handler, Activity activity) {
        File file = new File(StoragePaths.firmwareDir, fileName);
        if (!file.isFile()) {
            Logger.error("FwUploadManager", "no firmware " + file);
            return false;
        }
        String host = address.isEmpty() ? CameraController.getInstance().getAddress() : address;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, UPGRADE_PORT), 5000);
            socket.setSoTimeout(30000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt((int) file.length());
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
            return new DataInputStream(socket.getInputStream()).readUnsignedByte() == 0;
        } catch (IOException e) {
            Logger.error("FwUploadManager", "upload of " + file + " failed: " + e);
            return false;
        }
    }
}
