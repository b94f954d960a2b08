/*
 * These tests drive the ControlClient singleton against a loopback socket that plays the drone.
 * connectToDrone writes the drone's address and port into preferences, adds a listener that
 * collects replies and errors, and starts the client with a send interval. tearDown releases the
 * client and closes the drone socket after each test. The first test covers sending on a timer,
 * passing a reply to the listener, and one-shot sending in fixed-payload mode; the second covers
 * the error for a port that cannot be bound.
 */
package com.lanvaria.gpskai.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.sdk.net.ResponseListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The flight link's UDP client against a DatagramSocket on loopback that plays the drone. ControlClient binds
 * its own socket to the port it sends to (as the drone answers to that port), so the drone sits on 127.0.0.2
 * (loopback) with the same port, and its answers go to the client on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlClientTest {
    private DatagramSocket drone;
    /**
     * Filled from the client's callbacks; the tests poll these lists with CameraTests.waitFor
     * rather than reading them at once.
     */
    private final List<byte[]> replies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final ResponseListener listener = new ResponseListener() {
        public void onData(byte[] data) {
            replies.add(data);
        }

        public void onError(int code, String message) {
            // Errors are kept as "code:message", for example "1:udp socket init failed.", so one
            // string comparison checks both parts.
            errors.add(code + ":" + message);
        }
    };

    private ControlClient connectToDrone(String address, int port, int interval) {
        // commit() writes synchronously, so the new address and port are already stored when
        // connectDefault runs.
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_DRONE_ADDRESS, address)
                .putInt(MainApplication.KEY_DRONE_PORT, port).commit();
        ControlClient client = ControlClient.getInstance();
        client.addListener(listener);
        client.connectDefault(interval);
        return client;
    }

    private DatagramPacket receive() throws Exception {
        // The 256-byte buffer holds every frame used here (10 and 4 bytes); a longer datagram
        // would be cut to 256.
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        drone.receive(packet);
        return packet;
    }

    @After
    public void tearDown() {
        ControlClient.getInstance().release();
        if (drone != null) drone.close();
    }

    @Test
    public void sendsPayloadEachIntervalAndHandsRepliesToListener() throws Exception {
        // The socket is created unbound so that address reuse can be switched on before bind; port
        // 0 picks a free port, which then becomes the client's target port.
        drone = new DatagramSocket(null);
        drone.setReuseAddress(true);
        drone.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        drone.setSoTimeout(3000);
        ControlClient client = connectToDrone("127.0.0.2", drone.getLocalPort(), 40);
        byte[] frame = {0x66, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x99};
        client.setCommandPayload(frame);

        DatagramPacket packet;
        // Packets sent before the payload was set are skipped; the loop stops at the first 10-byte
        // packet starting with 0x66.
        do {
            packet = receive();
        } while (packet.getLength() != frame.length || packet.getData()[0] != 0x66);
        // Timing starts at the first matching frame, so the four receives that follow span about
        // four 40 ms intervals, roughly 160 ms.
        long first = System.nanoTime();
        for (int i = 0; i < 4; i++) {
            packet = receive();
            assertArrayEquals(frame, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        long elapsedMs = (System.nanoTime() - first) / 1000000;
        // The lower bound is three intervals (120 ms), not four, which leaves slack for timer
        // jitter; 2000 ms catches a client that falls far behind.
        assertTrue("4 intervals took " + elapsedMs + " ms", elapsedMs >= 3 * 40 && elapsedMs < 2000);

        byte[] telemetry = {0x58, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0x5A};
        // The answer goes to the last packet's source, which is the client's socket on 127.0.0.1.
        drone.send(new DatagramPacket(telemetry, telemetry.length, packet.getSocketAddress()));
        CameraTests.waitFor(() -> !replies.isEmpty());
        assertArrayEquals(telemetry, replies.get(0));

        // fixed-payload mode: the data payload goes out once per setPayloadReady(true), nothing in between
        client.setFixedPayloadMode(true);
        byte[] data = {(byte) 0xA5, 1, 2, 3};
        client.setDataPayload(data);
        client.setPayloadReady(true);
        // Command frames already in flight are 10 bytes long, so waiting for a 4-byte packet finds
        // the data payload.
        do {
            packet = receive();
        } while (packet.getLength() != data.length);
        assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));
        // With a 40 ms interval, 300 ms covers about seven intervals; the SocketTimeoutException
        // is the passing outcome.
        drone.setSoTimeout(300);
        try {
            packet = receive();
            throw new AssertionError("sent again without setPayloadReady: " + packet.getLength() + " bytes");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void portTakenReportsSocketInitFailure() throws Exception {
        drone = new DatagramSocket(0); // takes the port without address reuse, so the client cannot bind it
        connectToDrone("127.0.0.1", drone.getLocalPort(), 40);
        CameraTests.waitFor(() -> !errors.isEmpty());
        assertEquals("1:udp socket init failed.", errors.get(0));
    }
}
