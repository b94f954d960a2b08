/*
 * Runs a daemon thread that takes requests from an unbounded queue in arrival order and gives each
 * to the handler. When the handler returns true, the loop blocks on a semaphore until
 * processNext() releases a permit, so at most one sent request is outstanding.
 */
package com.lanvaria.sdk.device.thumb;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Hands queued requests to the handler one after another, in order. After a request the handler
 * sent, it waits for processNext() before the next one.
 */
public class RequestQueueThread extends Thread {
    private final LinkedBlockingQueue<ThumbRequest> queue = new LinkedBlockingQueue<>();
    private final Semaphore next = new Semaphore(0);
    private final RequestHandler<ThumbRequest> handler;
    private volatile boolean running;

    public RequestQueueThread(RequestHandler<ThumbRequest> handler) {
        super("RequestQueueThread");
        this.handler = handler;
        setDaemon(true);
    }

    public void add(ThumbRequest request) {
        queue.add(request);
    }

    public void processNext() {
        next.release();
    }

    public boolean isRunning() {
        return running;
    }

    public void stopRunning() {
        running = false;
        // The interrupt wakes a blocked take() or acquire(), and the caught InterruptedException
        // then ends the loop.
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (running) {
                ThumbRequest request = queue.take();
                // Discards permits from earlier or stray processNext() calls, so the request about
                // to be handled waits for its own release.
                next.drainPermits();
                if (handler.onRequest(request)) {
                    next.acquire();
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
