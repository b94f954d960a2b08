package com.lanvaria.sdk.camera.control;

/**
 * The camera's properties, by id (e.g. 55076 its image stabilisation, 1 on and 0 off), and its card.
 */
public interface PropertyControl {
    void setProperty(int id, int value);

    int getProperty(int id);

    boolean isSdCardPresent();
}
