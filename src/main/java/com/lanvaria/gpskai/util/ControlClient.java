/*
 * Keeps one process-wide UDP link to the drone: a single socket, bound to the configured port, is
 * shared by a send thread and a receive thread. After connect or connectDefault, the send thread
 * wakes every interval milliseconds and, unless paused, sends a copy of either the data payload or
 * the command payload to the resolved target address. The setters swap those payloads under the
 * client's lock. The receive thread blocks on the same socket and hands each reply, and any socket
 * or network error, to the registered listeners on the main thread. release stops both threads,
 * closes the socket, drops the listeners and clears the singleton, so the next getInstance builds
 * a new client.
 */
package com.lanvaria.gpskai.util;

import android.os.Handler;
import android.os.Looper;

import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.sdk.net.ResponseListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

public class ControlClient {
    /**
     * Set by getInstance on first use and cleared by release.
     */
    private static ControlClient instance;
    /**
     * Shared by both threads. It is null until createSocket succeeds and again after closeSocket,
     * and each thread checks for null before using it.
     */
    private DatagramSocket socket;
    /**
     * Resolved in startSendThread; while it is null the packet builders return null and nothing is
     * sent.
     */
    private InetAddress targetAddress;
    private UdpSendThread sendThread;
    private UdpReceiveThread receiveThread;
    /**
     * Created on the first addListener and set back to null by clearListeners and release. The
     * notify methods read it on the main thread and iterate over a clone of it.
     */
    private HashSet<ResponseListener> listeners;
    private static final String TAG = "ControlClient";
    /**
     * When true, the data payload goes out only once per setPayloadReady(true); when false, the
     * command payload is resent on every cycle.
     */
    private boolean fixedPayloadMode = false; //是否为固定数据发送模式，否则为命令数据
    /**
     * Set by setPayloadReady and cleared by the send thread after it builds one data packet; it is
     * only read in fixed-payload mode.
     */
    private boolean payloadReady = false;

    /**
     * Starts as the 8 zero bytes from createDataPayload and is replaced under the client's lock.
     */
    private byte[] dataPayload;
    private byte[] commandPayload; //指令数据
    /**
     * Checked by the send thread at the top of each cycle; while it is true the thread polls every
     * 500 ms and sends nothing.
     */
    private boolean paused = false;
    /**
     * Used both as the local port createSocket binds and as the destination port of every packet
     * the send thread builds.
     */
    private int port = MainApplication.getInstance().getDronePort();
    private String ipAddress = MainApplication.getInstance().getDroneAddress();
    private Handler mainHandler;

    /**
     * Package-visible flag that asks for one immediate send of the data payload. The send thread
     * clears it after building the packet, and it takes priority over both modes.
     */
    boolean sendPending;

    private class UdpReceiveThread extends Thread {
        private volatile boolean running = false;

        UdpReceiveThread(DatagramSocket socket) {
        }

        public synchronized void start() {
            // set before the thread runs, so a stop that comes first is not undone
            this.running = true;
            super.start();
        }

        private synchronized void stopRunning() {
            this.running = false;
        }

        /**
         * Loops until stopRunning; each pass receives at most one datagram and then sleeps 5 ms.
         */
        public void run() {
            Logger.info(TAG, "ReceiveThread run..." + this.running);
            while (this.running) {
                // With no socket (createSocket failed or the socket was closed), report error 1
                // every 500 ms instead of spinning.
                if (socket == null) {
                    notifyError(1, errorMessage(1));
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    try {
                        // A new 256-byte buffer for each packet, so an array already handed to
                        // listeners is never overwritten by a later receive; longer datagrams are
                        // cut to 256 bytes.
                        byte[] recvBuf = new byte[256];
                        DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                        try {
                            // A closed socket skips receive, which leaves the packet without an
                            // address, so nothing is delivered; a SocketException from a
                            // concurrent close is swallowed the same way. The 5000 ms timeout from
                            // createSocket surfaces as SocketTimeoutException, which is not a
                            // SocketException, so it reaches the IOException branch below.
                            if (!socket.isClosed()) {
                                socket.receive(recvPacket);
                            }
                        } catch (SocketException e) {
                            // ignored
                        }
                        // Only a packet that was actually received has a sender address.
                        if (recvPacket.getAddress() != null) {
                            byte[] tmpData = recvPacket.getData();
                            if (tmpData.length >= recvPacket.getLength()) {
                                int dataLen = recvPacket.getLength();
                                // Replies shorter than 10 bytes are passed on 10 bytes longer, and
                                // the extra bytes come from the fresh buffer past the received
                                // data, so they are zero. For example, 4 received bytes give a
                                // 14-byte array, while 12 received bytes stay 12.
                                if (dataLen < 10) {
                                    dataLen += 10;
                                }
                                byte[] rData = new byte[dataLen];
                                System.arraycopy(tmpData, 0, rData, 0, rData.length);
                                notifyData(rData);
                            }
                        }
                    } catch (IOException e) {
                        // Timeouts and other I/O errors are reported as error 2 with the exception
                        // message; notifyError drops the report when that message is null.
                        e.printStackTrace();
                        notifyError(2, e.getMessage());
                    }
                }
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.running = false;
        }

        public boolean isRunning() {
            return this.running;
        }
    }

    private class UdpSendThread extends Thread {
        private volatile boolean running = false;
        /**
         * Milliseconds slept after each send, and between polls in fixed-payload mode; it is 20
         * until the constructor replaces it.
         */
        private int interval = 20;

        /**
         * Only the interval is kept. Packets use the client's socket, targetAddress and port
         * fields, read each time a packet is built.
         */
        UdpSendThread(DatagramSocket socket, String ip, int port, int interval) {
            this.interval = interval;
            Logger.info(TAG, "SendThread ip= " + ip);
        }

        public synchronized void start() {
            // set before the thread runs, so a stop that comes first is not undone
            this.running = true;
            super.start();
        }
        /**
         * 构建指令数据包
         */
        private DatagramPacket buildCommandPacket() {
            // Resolution failed or has not run yet, so there is nothing to send this cycle.
            if (targetAddress == null) return null;
            DatagramPacket datagramPacket = null;
            // the setters replace the payload under the client's lock
            synchronized (ControlClient.this) {
                if (commandPayload != null) {
                    int sendLen;
                    byte[] sendBuf;
                    // The packet gets its own copy, taken while no setter can swap the array, so
                    // it always holds one whole payload.
                    sendLen = commandPayload.length;
                    sendBuf = new byte[sendLen];
                    if (sendLen < commandPayload.length) {
                        return null;
                    }
                    System.arraycopy(commandPayload, 0, sendBuf, 0, commandPayload.length);
                    datagramPacket = new DatagramPacket(sendBuf, sendLen, targetAddress, port);
                }
            }
            return datagramPacket;
        }

        /**
         * Same copy-under-lock scheme as buildCommandPacket, applied to dataPayload, which must
         * not be null when this runs.
         */
        private DatagramPacket buildDataPacket() {
            DatagramPacket datagramPacket = null;
            if (targetAddress != null) {
                synchronized (ControlClient.this) {
                    int sendLen = dataPayload.length;
                    byte[] sendBuf = new byte[sendLen];
                    System.arraycopy(dataPayload, 0, sendBuf, 0, dataPayload.length);
                    datagramPacket = new DatagramPacket(sendBuf, sendLen, targetAddress, port);
                }
            }
            return datagramPacket;
        }

        public synchronized void stopRunning() {
            this.running = false;
        }

        /**
         * Each cycle picks one packet in priority order: a pending data send first, then a ready
         * data payload in fixed mode, otherwise the command payload. The command payload is
         * therefore resent every interval for as long as the thread runs unpaused.
         */
        public void run() {
            while (this.running) {
                DatagramPacket datagramPacket = null;
                if (paused) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (sendPending) { //数据优先
                        datagramPacket = buildDataPacket();
                        sendPending = false;
                    }
                    else if (fixedPayloadMode) {
                        try {
                            // With nothing ready, wait one interval and loop without sending, so
                            // fixed mode sends each data payload once per setPayloadReady(true).
                            if (payloadReady) {
                                datagramPacket = buildDataPacket();
                                payloadReady = false;
                            } else{
                                Thread.sleep(interval);
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        datagramPacket = buildCommandPacket();
                    }
                    // A null packet (no target address or no command payload) or a missing socket
                    // skips the send but still waits the interval.
                    if ((datagramPacket != null) && (socket != null)) {
                        try {
                            socket.send(datagramPacket);
                        } catch (SocketException e) {
                            // A SocketException, such as sending on a socket closed by release, is
                            // only printed; other I/O errors are also reported as error 2.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            notifyError(2, e.getMessage());
                        }
                    }
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public boolean isRunning() {
            return this.running;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }

    /**
     * Starts with zeroed default payloads; the handler posts listener callbacks onto the main
     * thread.
     */
    private ControlClient() {
        dataPayload = createDataPayload();
        commandPayload = createCommandPayload();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private byte[] createDataPayload(){
        return new byte[]{0,0,0,0,0,0,0,0};
    }

    private byte[] createCommandPayload(){
        return new byte[]{0,0,0,0,0,0,0,0,0,0};
    }

    /**
     * After release clears the instance, the next call builds a new client.
     */
    public static ControlClient getInstance() {
        if (instance == null) {
            instance = new ControlClient();
        }
        return instance;
    }

    /**
     * Creates and starts the receive thread once. Thread.start throws IllegalThreadStateException
     * on a thread that was already started, and that exception is swallowed here.
     */
    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new UdpReceiveThread(socket);
            receiveThread.start();
        } else if (!receiveThread.running && !receiveThread.isAlive() && !receiveThread.isRunning()) {
            try {
                receiveThread.start();
            } catch (IllegalThreadStateException e) {}
        }
    }

    private void stopReceiveThread() {
        if ((receiveThread != null) && receiveThread.running) {
            receiveThread.stopRunning();
        }
    }

    /**
     * Resolves ip into targetAddress before the thread starts; InetAddress.getByName may do a name
     * lookup.
     */
    private void startSendThread(String ip, int port, int interval) {
        try {
            targetAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            targetAddress = null;
        }
        if (sendThread == null) {
            sendThread = new UdpSendThread(socket, ip, port, interval);
            sendThread.start();
            sendThread.setInterval(interval);
        } else {
            if (!sendThread.running && !sendThread.isAlive() && !sendThread.isRunning()) {
                try {
                    sendThread.start();
                } catch (IllegalThreadStateException e) {}
            }
            sendThread.setInterval(interval);
        }
        // Ends with resume, so a client paused before connecting starts sending again.
        ControlClient clt = instance;
        if (clt != null) clt.resume();
    }

    /**
     * Only clears the flag; the thread leaves its loop after its current sleep, not at once.
     */
    private void stopSendThread() {
        if ((sendThread != null) && sendThread.running) {
            sendThread.stopRunning();
        }
    }

    private void closeSocket() {
        if (socket != null) {
            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        }
    }

    /**
     * Creates the socket unbound so that address reuse is set before binding, then binds on all
     * local interfaces to port. The 5000 ms timeout keeps receive from blocking for ever, and on
     * any failure the half-built socket is closed and the field stays null. Does nothing if a
     * socket already exists, so a new port passed to connect then only changes the destination.
     */
    private void createSocket() {
        if (socket == null) {
            try {
                socket = new DatagramSocket(null);
                socket.setBroadcast(true);
                socket.setReuseAddress(true);
                socket.setSoTimeout(5000);
                Logger.info(TAG, "createUDPClient");
                InetSocketAddress localAddress = new InetSocketAddress(port);
                socket.bind(localAddress);
            } catch (IOException e) {
                e.printStackTrace();
                if (socket != null) socket.close();
                socket = null;
            }
        }
    }

    /**
     * Leaves both threads running: the receive thread then reports error 1 every 500 ms, and the
     * send thread skips sends until connect creates a socket again.
     */
    public void close() {
        closeSocket();
    }

    public boolean isSocketOpen() {
        return socket != null;
    }

    public void pause() {
        this.paused = true;
    }

    public void clearListeners(){
        if (listeners != null){
            listeners.clear();
            listeners = null;
        }
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * 设置发送数据内容
     * @param data 数据
     */
    public void setCommandPayload(byte[] data){
        // The array is stored, not copied; the send thread copies it each cycle, so later changes
        // to it show up in later packets.
        synchronized (this) {
            commandPayload = data;
        }
    }

    /**
     * 设置发送数据内容
     * @param data 数据
     */
    public void setDataPayload(byte[] data){
        synchronized (this) {
            dataPayload = data;
        }
    }

    /**
     * 连接默认地址
     * @param interval 发送间隔（毫秒）
     */
    public void connectDefault(int interval) {
        // The socket is created before the threads start, though both threads also tolerate a null
        // socket.
        createSocket();
        startSendThread(ipAddress, 1, interval);
        startReceiveThread();
    }


    /**
     * 是否为定长数据模式
     * @param flag 是否启用
     */
    public void setFixedPayloadMode(boolean flag){
        // Both branches reset both payloads to their zeroed defaults, so payloads set before
        // switching mode are lost.
        synchronized (this) {
            this.fixedPayloadMode = flag;
            if (!flag){
                dataPayload = createDataPayload();
                commandPayload = createCommandPayload();
            }
            else {
                dataPayload = createDataPayload();
                commandPayload = createCommandPayload();
            }
        }
    }

    public void connect(int interval, String ip, int port) {
        // ip replaces the stored address only when it is non-empty. port is always replaced, but
        // createSocket binds to it only if no socket is open yet.
        if ((ip != null) && !ip.isEmpty()) {
            ipAddress = ip;
        }
        this.port = port;
        createSocket();
        startSendThread(ipAddress, 1, interval);
        startReceiveThread();
    }

    public void release() {
        // Stops both loops, closes the socket, drops the listeners and clears the singleton; the
        // threads exit after their current sleep or receive returns.
        stopSendThread();
        stopReceiveThread();
        closeSocket();
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        instance = null;
    }

    public boolean addListener(ResponseListener listener) {
        // The set is created even for a null listener, but a null is never added, and a listener
        // already present returns false.
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        return (listener != null) && listeners.add(listener);
    }

    public boolean removeListener(ResponseListener listener) {
        return (listener != null) && (listeners != null) && listeners.remove(listener);
    }

    public void notifyData(final byte[] data) {
        // Called on the receive thread; delivery happens later on the main thread, over a clone of
        // the set, so listeners may add or remove themselves inside onData.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (!(listeners == null)) {
                        for (ResponseListener listener : (HashSet<ResponseListener>) listeners.clone()) {
                            listener.onData(data);
                        }
                    }
                }
            });
        }
    }

    private void notifyError(final int code, final String message) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (!(listeners == null) && message != null) {
                        for (ResponseListener listener : (HashSet<ResponseListener>) listeners.clone()) {
                            listener.onError(code, message);
                        }
                    }
                }
            });
        }
    }

    /**
     * Arms one send of the data payload in fixed mode; the send thread clears it after building
     * the packet.
     */
    public void setPayloadReady(boolean flag){
        this.payloadReady = flag;
    }

    /**
     * Codes other than 1 to 3 give an empty string.
     */
    private String errorMessage(int errorCode) {
        String result = "";
        switch (errorCode) {
            case 1:
                return "udp socket init failed.";
            case 2:
                return "network error.";
            case 3:
                return "receive data is error.";
            default:
                return result;
        }
    }
}
