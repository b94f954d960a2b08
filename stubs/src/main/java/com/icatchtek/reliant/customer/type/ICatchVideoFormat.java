/*
 * Stand-in for the iCatch SDK's video format: the codec and size of the stream the camera sends.
 */
package com.icatchtek.reliant.customer.type;

public class ICatchVideoFormat {
    private final String codec;
    private final int videoW, videoH, frameRate;

    public ICatchVideoFormat(String codec, int videoW, int videoH, int frameRate) {
        this.codec = codec;
        this.videoW = videoW;
        this.videoH = videoH;
        this.frameRate = frameRate;
    }

    public String getCodec() {
        return codec;
    }

    public int getVideoW() {
        return videoW;
    }

    public int getVideoH() {
        return videoH;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
