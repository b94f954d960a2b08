package com.lanvaria.sdk.device.thumb;

/**
 * Hears a thumbnail request: the transfer began, one picture (JPEG bytes) for one item, or an error.
 */
public interface ThumbCallback<T> {
    void onStart();

    void onThumbnail(T item, byte[] jpeg);

    void onError(String msg);
}
