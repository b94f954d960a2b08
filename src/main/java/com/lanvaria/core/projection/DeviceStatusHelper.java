package com.lanvaria.core.projection;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

/**
 * Projection to the device (the camera's NET_SCR): the phone's camera is previewed into the given
 * SurfaceTexture and, while enabled, each preview frame goes to the device as one JPEG in a UDP
 * datagram, to the camera's address at PORT. The camera work runs on the helper's own thread,
 * between start() and release().
 */
public class DeviceStatusHelper {
    public static final int PORT = 2230;
    /** The picture size the projection asks the device for. */
    private static final int WIDTH = 480, HEIGHT = 272;
    private static final int MAX_DATAGRAM = 65507;
    private static final String TAG = "DeviceStatusHelper";

    private HandlerThread thread;
    private Handler handler;
    private Camera camera;
    private DatagramSocket socket;
    private int previewWidth, previewHeight;
    private volatile boolean enabled;

    private final Camera.PreviewCallback frameSender = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (!enabled || data == null || socket == null) return;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null)
                    .compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 60, jpeg);
            if (jpeg.size() > MAX_DATAGRAM) return;
            try {
                InetAddress device = InetAddress.getByName(CameraController.getInstance().getAddress());
                socket.send(new DatagramPacket(jpeg.toByteArray(), jpeg.size(), device, PORT));
            } catch (IOException e) {
                Logger.e(TAG, "send failed: " + e);
            }
        }
    };

    /** Starts the helper's thread. */
    public void start() {
        if (thread != null) return;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Previews the phone's camera into the texture (opening the camera the first time). */
    public void setSurfaceTexture(final SurfaceTexture texture) {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (camera == null) {
                        camera = Camera.open();
                        if (camera == null) return;
                        Camera.Parameters params = camera.getParameters();
                        Camera.Size best = closestSize(params);
                        if (best != null) params.setPreviewSize(best.width, best.height);
                        params.setPreviewFormat(ImageFormat.NV21);
                        camera.setParameters(params);
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        previewWidth = size.width;
                        previewHeight = size.height;
                        camera.setPreviewCallback(frameSender);
                        socket = new DatagramSocket();
                    } else {
                        camera.stopPreview();
                    }
                    camera.setPreviewTexture(texture);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    Logger.e(TAG, "camera preview failed: " + e);
                }
            }
        });
    }

    /** While enabled, frames are sent to the device. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Stops sending and closes the phone's camera. */
    public void stop() {
        enabled = false;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        });
    }

    /** Ends the helper's thread once the work posted before has run. */
    public void release() {
        if (thread == null) return;
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    private static Camera.Size closestSize(Camera.Parameters params) {
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null) return null;
        for (Camera.Size s : sizes) {
            if (best == null || Math.abs(s.width * s.height - WIDTH * HEIGHT)
                    < Math.abs(best.width * best.height - WIDTH * HEIGHT)) {
                best = s;
            }
        }
        return best;
    }
}
