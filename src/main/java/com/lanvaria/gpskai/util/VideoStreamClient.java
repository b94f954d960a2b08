/*
 * Receives a video stream over UDP and rebuilds whole frames from its packets. connect opens a
 * socket bound to the stream port and starts a receive thread, which reads datagrams of up to 1472
 * bytes and passes each to handlePacket. Every packet starts with a 4-byte header: byte 0 is the
 * frame number, byte 1 is 1 on a frame's last packet, and byte 2 is the packet's index within the
 * frame. The bytes after the header are appended to the current frame, which goes to the listener
 * once its last packet arrives in order. The assembly state is touched only by the receive thread,
 * and the listener is called on that thread.
 */
package com.lanvaria.gpskai.util;

import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.sdk.net.ResponseListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class VideoStreamClient {
    private static VideoStreamClient instance;
    private FrameReceiveThread receiveThread;
    private DatagramSocket socket;
    private String ipAddress = MainApplication.getInstance().getStreamAddress();
    private int port = MainApplication.getInstance().getStreamPort();
    private ResponseListener listener;

    /**
     * frameId, packetIndex, frameBuffer and startOfFrame hold the frame being assembled between
     * calls to handlePacket.
     */
    int frameId = 0;//帧号数据
    int packetIndex = 0;//该帧的数据包序号
    byte [] frameBuffer = new byte[0];
    /**
     * True when the next packet starts a new frame and sets frameId from its own number.
     */
    boolean startOfFrame = true;

    private VideoStreamClient () {
    }

    private class FrameReceiveThread extends Thread {
        private volatile boolean running = false;

        public synchronized void start() {
            // set before the thread runs, so a stop that comes first is not undone
            this.running = true;
            super.start();
        }
        private synchronized void stopRunning() {
            this.running = false;
        }

        public void run() {
           // Loops until stopRunning; with no socket it reports error 1 every 500 ms, calling the
           // listener directly on this thread.
           while (this.running) {
               if (socket == null) {
                   //init error
                   listener.onError(1, "udp socket init failed.");
                   try {
                       Thread.sleep(500L);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
               } else {
                   try {
                       byte[] recvBuf = new byte[1472];
                       DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                       if (!socket.isClosed()) {
                           socket.receive(recvPacket);
                       }
                       // Only the received bytes are passed on, cut from the fixed buffer by the
                       // packet length.
                       handlePacket(Arrays.copyOf(recvBuf, recvPacket.getLength()));//拼包
                   } catch (SocketException e) {
                       // A socket closed by stop shows up here as a SocketException and is only
                       // printed; the loop then sees running false or a null socket.
                       e.printStackTrace();
                   } catch (SocketTimeoutException e) {
                       // The 5000 ms timeout expires here when no packet arrives, letting the loop
                       // check running again without reporting an error.
                       e.printStackTrace();
                   } catch (IOException e) {
                           e.printStackTrace();
                           listener.onError(2, "etwork error.");
                   }
               }
           }
           this.running = false;
        }

        public boolean isRunning() {
            return this.running;
        }
    }

    /**
     * A thread object can only be started once; the IllegalThreadStateException from restarting
     * one is swallowed.
     */
    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new FrameReceiveThread();
            receiveThread.start();
        } else if (!receiveThread.running && !receiveThread.isAlive() && !receiveThread.isRunning()) {
            try {
                receiveThread.start();
            } catch (IllegalThreadStateException e) {}
        }
    }

    private void stopReceiveThread() {
        // Drops the thread reference, so the next connect creates and starts a new thread; the old
        // one exits after its current receive returns.
        if (receiveThread != null) {
            if (receiveThread.running) {
                receiveThread.stopRunning();
            }
            receiveThread = null;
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
    public void clearListener(){
        if (listener != null){
            listener = null;
        }
    }

    public static VideoStreamClient getInstance(){
        if (instance == null){
            instance = new VideoStreamClient();
        }
        return instance;
    }
    public boolean isSocketOpen() {
        return socket != null;
    }

    private void openSocket() {
        if (socket == null) {
            try {
                // Binds to port as it is created; the 5000 ms timeout bounds each receive.
                socket = new DatagramSocket(port);
                socket.setBroadcast(true);
                socket.setReuseAddress(true);
                socket.setSoTimeout(5000);
            }catch (IOException e) {
                e.printStackTrace();
                if (!e.getMessage().contains("already bound")){ //端口号被占用
                    socket = null;
                }
            }
        }
    }

    /**
     * 拼包
     * @param data 接收到的数据包
     */
    private void handlePacket( byte[] data){
        // A new frame takes its number from whichever packet comes first and starts with an empty
        // buffer.
        if (startOfFrame){
            frameId = (data[0] & 0xFF);//无符号Byte转int
            startOfFrame = false;
            packetIndex = 0;
            frameBuffer = new byte[0];
        }
        if ((data[0] & 0xFF) == frameId){//同一帧
            // Indexes must arrive as 1, 2, 3 and so on. For example, in frame 7, packets with
            // headers (7,0,1), (7,0,2) and (7,1,3) carrying 100, 100 and 40 payload bytes build a
            // 240-byte frame, delivered on the third packet.
            if ((data[2] & 0xFF) == packetIndex + 1){//顺序正确
                //拼包
                byte [] tmp = new byte[frameBuffer.length + data.length - 4];
                System.arraycopy(frameBuffer, 0, tmp, 0, frameBuffer.length);
                System.arraycopy(data, 4,
                        tmp, frameBuffer.length, data.length - 4);
                frameBuffer = tmp;
                packetIndex = (data[2] & 0xFF);//当前包序号
                // Indexes wrap after 255, so the packet after index 255 must carry 1.
                if (packetIndex == 255){//包序号到255后回绕
                    packetIndex = 0;//从头开始数
                }
                if ((data[1] & 0xFF) == 1){//当前帧的最后一包
                    notifyData(frameBuffer);//该帧数据发送回应用
                    packetIndex = 0;//重新开始
                    startOfFrame = true;
                }
            } else {//该帧数据包顺序错误
                // An out-of-order packet drops the frame: nothing more is appended, and the
                // frame's last packet makes the next packet start a fresh frame.
                if ((data[1] & 0xFF) == 1) {
                    packetIndex = 0;//重新开始
                    startOfFrame = true;
                }
            }
        } else {//新的帧数据开始
            // A packet from another frame is discarded as well; a last-packet flag on it resets
            // the assembly.
            if ((data[1] & 0xFF) == 1) {
                packetIndex = 0;//重新开始
                startOfFrame = true;
            }
        }
    }
    public void connect(String ip, int port) {
        // ip is stored only when non-empty. port is set before openSocket, which binds to it only
        // if no socket is open yet.
        if ((ip != null) && !ip.isEmpty()) {
            ipAddress = ip;
        }
        this.port = port;
        openSocket();
        startReceiveThread();
    }

    public void stop() {
        stopReceiveThread();
        closeSocket();
    }

    public void release() {
        // Unlike stop, also drops the listener and the singleton, so the next getInstance builds a
        // new client.
        stopReceiveThread();
        closeSocket();
        if (listener != null) {
            listener = null;
        }
        instance = null;
    }

    public void    setListener(ResponseListener listener){
        this.listener = listener;
    }

    public void notifyData(byte [] data){
        // Runs on the receive thread; the frame array is not reused afterwards, since the next
        // frame starts from a new buffer.
        listener.onData(data);
    }
}
