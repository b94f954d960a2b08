/*
 * Stand-in for the iCatch SDK's H.264 preview stream parameters.
 */
package com.icatchtek.reliant.customer.type;

public class ICatchH264StreamParam extends ICatchStreamParam {
    public ICatchH264StreamParam(int width, int height, int frameRate) {
        this(width, height, frameRate, 0);
    }

    public ICatchH264StreamParam(int width, int height, int frameRate, int bitRate) {
        super("H264", width, height, frameRate, bitRate);
    }
}
