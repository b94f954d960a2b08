/*
 * Stand-in for the JieLi DV SDK's MOV/MP4 muxer (com.jieli.lib.dv.control.player.MovWrapper). It
 * writes for real, in a plain container: the magic "JLMV", then width, height, frame rate, sample
 * rate, channels, bits and duration as big-endian ints, then each frame as its data type, its
 * length and its bytes.
 */
package com.jieli.lib.dv.control.player;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MovWrapper {
    private int duration, width, height, frameRate, sampleRate, channels, bits;
    private OnRecordStateListener listener;
    private DataOutputStream out;

    public void setVideoDuration(int duration) {
        this.duration = duration;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOnRecordListener(OnRecordStateListener listener) {
        this.listener = listener;
    }

    public boolean setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return frameRate > 0;
    }

    public boolean setAudioTrack(int sampleRate, int channels, int bits) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        return sampleRate > 0 && channels > 0 && (bits == 8 || bits == 16);
    }

    public boolean create(String path) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeBytes("JLMV");
            for (int v : new int[]{width, height, frameRate, sampleRate, channels, bits, duration}) {
                out.writeInt(v);
            }
            return true;
        } catch (IOException e) {
            out = null;
            return false;
        }
    }

    public synchronized boolean write(int dataType, byte[] data) {
        if (out == null) return false;
        try {
            out.writeInt(dataType);
            out.writeInt(data.length);
            out.write(data);
            return true;
        } catch (IOException e) {
            if (listener != null) listener.onError(e.getMessage());
            return false;
        }
    }

    public synchronized boolean close() {
        if (out == null) return false;
        try {
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }
}
