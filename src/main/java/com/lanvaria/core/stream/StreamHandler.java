package com.lanvaria.core.stream;

import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays the camera's realtime video to the local player: while running, a server on 127.0.0.1 at
 * the relay port of the settings (6789; the player opens tcp://127.0.0.1:6789) writes each video
 * frame of the stream to every player connected to it. One relay serves the app: starting one stops
 * another that still runs.
 */
public class StreamHandler {
    private static final String TAG = "StreamHandler";
    private static StreamHandler running;

    private final List<Socket> players = new CopyOnWriteArrayList<>();
    private RealtimeStream stream;
    private ServerSocket server;
    private Thread accepter;

    private final OnRealTimeListener frameListener = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
            for (Socket player : players) {
                try {
                    OutputStream out = player.getOutputStream();
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    // The player went away.
                    players.remove(player);
                    close(player);
                }
            }
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
        }
    };

    public synchronized boolean isRunning() {
        return server != null;
    }

    /** The stream to relay; while running, the relay moves over to it at once. */
    public synchronized void setStream(RealtimeStream stream) {
        if (server != null) {
            if (this.stream != null) this.stream.unregisterStreamListener(frameListener);
            if (stream != null) stream.registerStreamListener(frameListener);
        }
        this.stream = stream;
    }

    /** Opens the local server and starts relaying; a port that cannot be opened is logged. */
    public synchronized void start() {
        if (server != null) return;
        StreamHandler other = running;
        if (other != null) other.stop();
        final ServerSocket socket;
        int port = MainApplication.getInstance().getRelayPort();
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            Logger.e(TAG, "cannot open port " + port + ": " + e);
            return;
        }
        server = socket;
        running = this;
        if (stream != null) stream.registerStreamListener(frameListener);
        accepter = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket player = socket.accept();
                        player.setTcpNoDelay(true);
                        players.add(player);
                    } catch (IOException e) {
                        // Closed by stop().
                    }
                }
            }
        }, TAG);
        accepter.setDaemon(true);
        accepter.start();
    }

    /** Stops relaying and closes the server and every player's connection. */
    public synchronized void stop() {
        if (server == null) return;
        if (stream != null) stream.unregisterStreamListener(frameListener);
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // The port is free only once the accepting thread has left accept(), so a start right
        // after this one can bind it again.
        try {
            accepter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        if (running == this) running = null;
        for (Socket player : players) close(player);
        players.clear();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
