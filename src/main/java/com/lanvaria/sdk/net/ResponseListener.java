package com.lanvaria.sdk.net;

/**
 * Answers from a UDP link (ControlClient, VideoStreamClient): the bytes received, or an error code and text.
 */
public interface ResponseListener {
    void onData(byte[] data);

    void onError(int code, String message);
}
