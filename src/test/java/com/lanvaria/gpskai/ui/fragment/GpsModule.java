package com.lanvaria.gpskai.ui.fragment;

import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlStateManager;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drone's GPS module on loopback (127.0.0.2, the drone's setting): it answers each frame of the
 * flight link with its version (a GpsProtocol 0x64 frame) and, when answering, the firmware update's 0x99 frames
 * as the module does: 0xF0 with 0xFB (its type and versions), 0xF1 with 0xFC, each 0xF2 with 0xFD
 * and the next packet's index, the last one with 0xFE. It keeps the firmware it was sent.
 */
final class GpsModule implements AutoCloseable {
    final DatagramSocket socket;
    /** The type the module reports in 0xFB; whether it answers the update at all. */
    volatile int type;
    volatile boolean answersUpdate = true;
    /** The update's commands received (0xF0, 0xF1, 0xF2), in order. */
    final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** The flight link's frames received. */
    volatile int flightFrames;
    private final byte[] version;
    private byte[] firmware = new byte[0];
    private int packetCount = -1;
    private final boolean[] received = new boolean[1024];
    private volatile boolean done;
    private final Thread thread;

    /** A module of the type and software version, on a free port. */
    GpsModule(int type, int swVersion) throws Exception {
        this.type = type;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        version = versionFrame(type, swVersion);
        thread = new Thread(this::run, "GpsModule");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts the app as AppStartTest does, with the drone at this module, and waits until the module
     * has answered the flight link (the app then counts the drone as connected).
     */
    MainActivity launchApp() throws Exception {
        Field clicked = AppUtil.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
        MainActivity activity = AppStartTest.launch(socket.getLocalPort());
        CameraTests.waitFor(() -> ControlStateManager.getInstance().isConnected()
                && MainApplication.getInstance().swVersion != 0);
        return activity;
    }

    synchronized byte[] firmware() {
        return firmware.clone();
    }

    boolean isDone() {
        return done;
    }

    @Override
    public void close() throws Exception {
        socket.close();
        thread.join(2000);
    }

    /** GpsProtocol's version reply: "FH>", 0x64, length 8, hw (LE 16), check, sw (BE 32), XOR from the type on. */
    private static byte[] versionFrame(int hw, int sw) {
        byte[] f = {0x46, 0x48, 0x3E, 0x64, 8, 0, (byte) hw, (byte) (hw >> 8), 0, 0,
                (byte) (sw >> 24), (byte) (sw >> 16), (byte) (sw >> 8), (byte) sw, 0};
        for (int i = 3; i < 14; i++) {
            f[14] ^= f[i];
        }
        return f;
    }

    /** A frame as the module sends it: 0x99, the command, the payload's length (LE 16), the payload, the sum. */
    static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = (byte) 0x99;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        f[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 4, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    private void run() {
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            try {
                socket.receive(packet);
                SocketAddress app = packet.getSocketAddress();
                byte[] d = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                if ((d[0] & 0xFF) != 0x99) {
                    flightFrames++;
                    send(version, app);
                    continue;
                }
                commands.add(d[1] & 0xFF);
                if (answersUpdate) {
                    answer(d, app);
                }
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void answer(byte[] d, SocketAddress app) throws Exception {
        switch (d[1] & 0xFF) {
            case 0xF0: // type (LE 16), software and hardware versions (4 bytes each, low first)
                send(frame(0xFB, (byte) type, (byte) (type >> 8), (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 9, (byte) 0, (byte) 0, (byte) 0), app);
                break;
            case 0xF1: // length (4), packet count (2), packet size (2), low bytes first
                synchronized (this) {
                    int length = (d[4] & 0xFF) | (d[5] & 0xFF) << 8 | (d[6] & 0xFF) << 16 | (d[7] & 0xFF) << 24;
                    firmware = new byte[length];
                    packetCount = (d[8] & 0xFF) | (d[9] & 0xFF) << 8;
                }
                send(frame(0xFC), app);
                break;
            case 0xF2: {
                int length = (d[2] & 0xFF) | (d[3] & 0xFF) << 8;
                int index = (d[4] & 0xFF) | (d[5] & 0xFF) << 8;
                int next;
                synchronized (this) {
                    System.arraycopy(d, 6, firmware, index * 128, length - 2);
                    received[index] = true;
                    next = 0;
                    while (next < packetCount && received[next]) {
                        next++;
                    }
                }
                if (next < packetCount) {
                    send(frame(0xFD, (byte) next, (byte) (next >> 8)), app);
                } else {
                    done = true;
                    send(frame(0xFE), app);
                }
                break;
            }
            default:
                break;
        }
    }

    private void send(byte[] data, SocketAddress to) throws Exception {
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
