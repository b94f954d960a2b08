package com.lanvaria.gpskai.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.sdk.net.ResponseListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UDP JPEG preview: a loopback socket plays the camera and sends frames in packets with the 4-byte header
 * [frame id, last-packet flag, packet number from 1, 0]; VideoStreamClient hands each whole frame to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamClientTest {
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private DatagramSocket camera;
    private InetAddress host;
    private int port;

    private void send(int frameId, int last, int index, byte[] part) throws Exception {
        byte[] packet = new byte[part.length + 4];
        packet[0] = (byte) frameId;
        packet[1] = (byte) last;
        packet[2] = (byte) index;
        System.arraycopy(part, 0, packet, 4, part.length);
        camera.send(new DatagramPacket(packet, packet.length, host, port));
        Thread.sleep(20);
    }

    private static byte[] bytes(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @After
    public void tearDown() {
        VideoStreamClient.getInstance().release();
        if (camera != null) camera.close();
    }

    @Test
    public void reassemblesFramesFromPacketsAndDropsBrokenOnes() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        MainApplication app = MainApplication.getInstance();
        app.getPreferences().edit().putString(MainApplication.KEY_STREAM_ADDRESS, "127.0.0.1")
                .putInt(MainApplication.KEY_STREAM_PORT, port).commit();
        host = InetAddress.getByName(app.getStreamAddress());
        camera = new DatagramSocket();
        VideoStreamClient client = VideoStreamClient.getInstance();
        client.setListener(new ResponseListener() {
            public void onData(byte[] data) {
                frames.add(data);
            }

            public void onError(int code, String message) {
            }
        });
        client.connect(app.getStreamAddress(), app.getStreamPort());
        Thread.sleep(100);

        // a JPEG in three packets, the middle one short and not the last: no gap, no padding
        byte[] head = bytes(1468, 0x11), middle = bytes(300, 0x22), tail = bytes(40, 0x33);
        send(5, 0, 1, head);
        send(5, 0, 2, middle);
        send(5, 1, 3, tail);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(head);
        whole.write(middle);
        whole.write(tail);
        assertArrayEquals(whole.toByteArray(), frames.poll(3, TimeUnit.SECONDS));

        // packet 2 lost: the frame is dropped at its last packet; the next frame comes whole
        send(6, 0, 1, head);
        send(6, 1, 3, tail);
        send(7, 1, 1, middle);
        assertArrayEquals(middle, frames.poll(3, TimeUnit.SECONDS));
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
    }
}
