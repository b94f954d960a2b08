package com.lanvaria.core.command.callback;

/**
 * Hears the messages the camera sends back, through EventBus.
 */
public interface CmdCallback<T> {
    void onCommand(T info);
}
