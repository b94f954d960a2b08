/*
 * Stand-in for the JieLi DV SDK's record listener that MovWrapper reports to: hears a write that
 * failed.
 */
package com.jieli.lib.dv.control.player;

public interface OnRecordStateListener {
    void onError(String message);
}
