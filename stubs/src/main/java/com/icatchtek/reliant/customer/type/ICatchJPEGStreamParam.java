/*
 * Stand-in for the iCatch SDK's MJPG preview stream parameters.
 */
package com.icatchtek.reliant.customer.type;

public class ICatchJPEGStreamParam extends ICatchStreamParam {
    public ICatchJPEGStreamParam(int width, int height, int frameRate, int bitRate) {
        super("MJPG", width, height, frameRate, bitRate);
    }
}
