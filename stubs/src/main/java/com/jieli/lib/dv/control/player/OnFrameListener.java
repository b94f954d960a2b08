/*
 * Stand-in for the JieLi DV SDK's thumbnail frame listener: hears each picture on the thumbnail
 * channel with its description.
 */
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

public interface OnFrameListener {
    void onFrame(byte[] frame, PictureInfo info);
}
