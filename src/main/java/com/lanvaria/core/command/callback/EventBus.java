/*
 * One shared bus keeps a list of callbacks and, for each posted camera message, queues a single
 * task through HandlerUtils that calls every callback in list order.
 */
package com.lanvaria.core.command.callback;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.gpskai.util.HandlerUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message from the camera to every registered callback, on the main thread.
 */
public final class EventBus {
    private static final EventBus instance = new EventBus();
    /**
     * A copy-on-write list lets callbacks register or unregister, even from inside onCommand,
     * while a delivery loop walks its own snapshot.
     */
    private final List<CmdCallback<CmdInfo>> callbacks = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void register(CmdCallback<CmdInfo> callback) {
        // A callback already in the list is not added again, so it hears each message once.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregister(CmdCallback<CmdInfo> callback) {
        callbacks.remove(callback);
    }

    public void post(final CmdInfo info) {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                for (CmdCallback<CmdInfo> callback : callbacks) {
                    callback.onCommand(info);
                }
            }
        });
    }
}
