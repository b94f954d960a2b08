/*
 * Stand-in for the JieLi DV SDK's intercom sender (com.jieli.lib.dv.control.intercom
 * .IntercomManager): the phone's voice goes to the camera while the user talks. Here a sender
 * thread hands each piece of audio given to send() to the in-process stand-in camera at the
 * address; when no camera answers there, the OnSendStateListener hears STATE_FAILED and the
 * thread ends. Nothing is reported while sending goes well.
 */
package com.jieli.lib.dv.control.intercom;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.projection.OnSendStateListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IntercomManager {
    public static final int STATE_FAILED = -1;
    private static IntercomManager instance;
    private final String address;
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile OnSendStateListener listener;
    private Thread sender;

    private IntercomManager(String address) {
        this.address = address;
    }

    /** The one sender, for the camera at this address (a new one when the address changed). */
    public static synchronized IntercomManager getInstance(String address) {
        if (instance == null || !instance.address.equals(address)) {
            if (instance != null) instance.closeClient();
            instance = new IntercomManager(address);
        }
        return instance;
    }

    public void setOnSendStateListener(OnSendStateListener listener) {
        this.listener = listener;
    }

    /** Starts the sender thread, unless it runs already. */
    public synchronized void initSendThread() {
        if (sender != null) return;
        sender = new Thread(this::sendLoop, "IntercomSender");
        sender.setDaemon(true);
        sender.start();
    }

    /** Queues audio for the camera; dropped while no sender thread runs. */
    public synchronized void send(byte[] data) {
        if (sender != null) queue.offer(data);
    }

    /** Ends the sender thread; audio still queued is dropped. */
    public synchronized void stopSendDataThread() {
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
        queue.clear();
    }

    public void closeClient() {
        stopSendDataThread();
        synchronized (IntercomManager.class) {
            if (instance == this) instance = null;
        }
    }

    private void sendLoop() {
        try {
            while (true) {
                byte[] data = queue.take();
                StandInCamera camera = StandInCamera.at(address);
                if (camera == null) {
                    synchronized (this) {
                        if (sender == Thread.currentThread()) sender = null;
                        queue.clear();
                    }
                    OnSendStateListener l = listener;
                    if (l != null) l.onState(STATE_FAILED, "No camera at " + address);
                    return;
                }
                camera.receiveTalk(data);
            }
        } catch (InterruptedException e) {
            // stopSendDataThread() ended the thread.
        }
    }
}
