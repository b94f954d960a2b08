/*
 * Stand-in for the JieLi DV SDK's send-state listener (com.jieli.lib.dv.control.projection
 * .OnSendStateListener): hears how sending data to the camera went, as a state code and a message.
 */
package com.jieli.lib.dv.control.projection;

public interface OnSendStateListener {
    void onState(int state, String message);
}
