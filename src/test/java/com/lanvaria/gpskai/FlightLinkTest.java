/*
 * Runs the app's UDP flight link against a socket that plays the drone. The first test launches
 * MainActivity aimed at the socket's port, drains what queued during startup, and times the send
 * ticks. It then replies with a location frame and runs the main looper until the activity's
 * flightProtocol becomes a HyProtocolHandler with the decoded position, after which frames
 * starting 0x68 go out. The second test feeds replies straight into onData and shows that the
 * protocol, once chosen, is not replaced.
 */
package com.lanvaria.gpskai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvaria.core.config.GpsProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

/**
 * The flight link as the app runs it: a DatagramSocket on loopback (127.0.0.2, the port the drone's
 * setting names) plays the drone.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightLinkTest {
    /**
     * Each test binds its own socket before launching the app; tearDown releases the process-wide
     * ControlClient and then closes this socket.
     */
    private DatagramSocket drone;

    @After
    public void tearDown() {
        ControlClient.getInstance().release();
        drone.close();
    }

    /**
     * Blocks until a datagram arrives or the socket timeout throws SocketTimeoutException; a
     * datagram longer than 256 bytes is cut to 256.
     */
    private DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        drone.receive(packet);
        return packet;
    }

    @Test
    public void droneGetsFramesEachTickAndItsTelemetryReachesFlightData() throws Exception {
        // Created unbound so that SO_REUSEADDR can be set before bind; port 0 takes any free port
        // on 127.0.0.2.
        drone = new DatagramSocket(null);
        drone.setReuseAddress(true);
        drone.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        // A 3 s timeout turns a frame that never comes into a failure instead of a hang.
        drone.setSoTimeout(3000);
        // The port is handed to the launch, which stores it as the drone's port setting; the link
        // sends there.
        MainActivity activity = AppStartTest.launch(drone.getLocalPort());

        // before the drone has answered, the link sends ControlClient's keep-alive frame
        DatagramPacket packet = receive();
        // With a 10 ms timeout the loop below ends at the first gap of 10 ms without a datagram,
        // discarding the backlog.
        drone.setSoTimeout(10);
        try {
            while (true) receive(); // what queued up while the app started
        } catch (SocketTimeoutException drained) {
            drone.setSoTimeout(3000);
        }
        // This receive lines up on a fresh tick; the two after it span two send intervals. The
        // check only requires at least one interval, so scheduling jitter does not fail it.
        receive();
        long first = System.nanoTime();
        receive();
        receive();
        long elapsedMs = (System.nanoTime() - first) / 1000000;
        assertTrue("2 intervals took " + elapsedMs + " ms", elapsedMs >= MainActivity.SEND_INTERVAL);
        // packet is still the first datagram, the one sent before any reply.
        assertEquals(10, packet.getLength());

        // a location frame: lon 113.9876543, lat 22.5431234, height 25.0
        byte[] telemetry = {0x58, (byte) 0x8C, 0x0D, (byte) 0xBF, 0x22, (byte) 0xF1, 0x43, (byte) 0xC2,
                (byte) 0xCE, 0x6F, 0x0D, (byte) 0xE2, 0x24, 0x4D, 0x5A, (byte) 0xF1, (byte) 0xE0};
        // Sent to the address the first frame came from, which is the app's own socket.
        drone.send(new DatagramPacket(telemetry, telemetry.length, packet.getSocketAddress()));
        // The switch is only seen once the main looper runs; waitFor idles it and fails after 5 s.
        CameraTests.waitFor(() -> activity.flightProtocol instanceof HyProtocolHandler);
        assertTrue(activity.flightProtocol instanceof HyProtocolHandler);
        assertEquals(22.5431234, activity.flightProtocol.getFlightData().latitude, 1e-7);
        assertEquals(113.9876543, activity.flightProtocol.getFlightData().longitude, 1e-7);
        assertEquals(25.0, activity.flightProtocol.getFlightData().height, 1e-9);

        // from the next tick on, the protocol's own frames go out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SEND_INTERVAL));
        // Frames queued from earlier ticks may not start with 0x68 and are skipped.
        do {
            packet = receive();
        } while (packet.getData()[0] != 0x68);
        // every packet starts with the state frame (0x68 0x01, 17 bytes); every second one adds the status frame
        assertEquals(0x01, packet.getData()[1]);
        // 17 bytes is the state frame alone; 29 is that frame plus a 12-byte status frame.
        assertTrue(packet.getLength() == 17 || packet.getLength() == 29);
    }

    @Test
    public void firstReplyWithAKnownHeaderChoosesTheProtocolForGood() throws Exception {
        // Bound to any free port; this test reads nothing from it and uses only the port for the
        // launch.
        drone = new DatagramSocket(0);
        MainActivity activity = AppStartTest.launch(drone.getLocalPort());
        // Ten zero bytes yield GpsProtocol, and the FF FE reply still replaces it with
        // GpsProtocol2; the 46 48 reply then leaves GpsProtocol2 in place.
        activity.onData(new byte[10]);
        assertTrue(activity.flightProtocol instanceof GpsProtocol);
        activity.onData(new byte[]{(byte) 0xFF, (byte) 0xFE, 3, 1, 0});
        assertTrue(activity.flightProtocol instanceof GpsProtocol2);
        activity.onData(new byte[]{0x46, 0x48, 0x3E, 0x64, 0, 0});
        assertTrue(activity.flightProtocol instanceof GpsProtocol2);
    }
}
