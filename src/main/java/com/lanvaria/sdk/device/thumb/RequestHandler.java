package com.lanvaria.sdk.device.thumb;

/**
 * Handles one queued request: true when it was sent and the queue must wait for processNext().
 */
public interface RequestHandler<T> {
    boolean onRequest(T request);
}
