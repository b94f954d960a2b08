/*
 * Stand-in for the JieLi DV SDK's listener that hears the thumbnail channel has sent all it had.
 */
package com.jieli.lib.dv.control.player;

public interface OnCompletedListener {
    void onCompleted();
}
