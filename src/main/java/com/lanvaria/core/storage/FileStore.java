package com.lanvaria.core.storage;

import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.Stream;
import com.lanvaria.core.record.RecordStateListener;

import java.io.File;

/**
 * A local recording of a camera stream into one file. Registered on the stream, its stream
 * listener passes each video and audio frame to writeData.
 */
public abstract class FileStore {
    /** The kinds of data handed to writeData. */
    public static final int DATA_VIDEO = 0;
    public static final int DATA_AUDIO = 1;

    protected final String TAG = getClass().getSimpleName();
    protected final Stream stream;
    protected VideoConfig config;
    protected RecordStateListener listener;
    protected String outputPath;
    protected String customOutputPath;
    private boolean ready;

    private final OnRealTimeListener streamListener = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
            writeData(DATA_VIDEO, data);
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
            writeData(DATA_AUDIO, data);
        }
    };

    protected FileStore(Stream stream) {
        this.stream = stream;
    }

    public OnRealTimeListener getStreamListener() {
        return streamListener;
    }

    public void setOnRecordStateListener(RecordStateListener listener) {
        this.listener = listener;
    }

    /**
     * Finishes the file, then tells the listener the recording stopped and, when one was started,
     * the bare name of the file it made.
     */
    public void release() {
        close();
        if (listener != null) {
            listener.onStop();
            if (ready) listener.onCompletion(new File(outputPath).getName());
        }
        ready = false;
    }

    protected void reportError(String msg) {
        if (listener != null) listener.onError(msg);
    }

    protected void notifyReady() {
        ready = true;
        if (listener != null) listener.onStart();
    }

    public abstract void start();

    public abstract boolean writeData(int dataType, byte[] data);

    public abstract boolean close();

    public abstract String getOutputPath();

    /** What to record: picture size, frames a second, audio sample rate, camera index, and format (0 AVI, 1 MOV). */
    public static class VideoConfig {
        public int width;
        public int height;
        public int frameRate;
        public int audioTrack;
        public int index;
        public int format;

        @Override
        public String toString() {
            return "VideoConfig{width=" + width + ", height=" + height + ", frameRate=" + frameRate
                    + ", audioTrack=" + audioTrack + ", index=" + index + ", format=" + format + "}";
        }
    }
}
