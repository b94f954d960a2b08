package com.lanvaria.core.control;

import android.os.Message;

/**
 * Where the on-screen sticks (ManualView, MotionView) report their input. The message's Bundle
 * holds the channel values ("Channel1", "Channel2", ...).
 */
public interface MsgCallback {

    /** The sticks went back to the centre. */
    void onReset(Message msg);

    /** The sticks moved (what 131077 from MotionView, 131078 from ManualView). */
    void onMessage(Message msg);
}
