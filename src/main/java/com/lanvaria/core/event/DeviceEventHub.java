package com.lanvaria.core.event;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanvaria.gpskai.util.Logger;

import java.util.Arrays;

/**
 * The phone's side of the camera's intercom. While it has a listener the hub records the phone's
 * microphone (8000 Hz, mono, 16-bit PCM) on a thread of its own and hands each piece it reads to the
 * listener as onIntercomData; a microphone that cannot be read reaches it as onConnectionReset. One
 * hub serves the app.
 */
public final class DeviceEventHub {
    /** getState(): not recording. */
    public static final int STATE_IDLE = 0;
    /** getState(): recording, the microphone's sound is delivered. */
    public static final int STATE_LISTENING = 1;
    private static final String TAG = "DeviceEventHub";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static DeviceEventHub instance;
    private volatile DeviceEventListener listener;
    private volatile Thread reader;

    private DeviceEventHub() {
    }

    public static synchronized DeviceEventHub getInstance() {
        if (instance == null) instance = new DeviceEventHub();
        return instance;
    }

    public synchronized int getState() {
        return reader != null ? STATE_LISTENING : STATE_IDLE;
    }

    /** Sets the one listener and, for a listener, starts recording if it does not record yet. */
    public synchronized void setListener(DeviceEventListener listener) {
        this.listener = listener;
        if (listener != null && reader == null) {
            start();
        }
    }

    /** Stops recording; the listener stays set. */
    public synchronized void stop() {
        reader = null;
    }

    /** Stops, drops the listener, and lets the next getInstance() make a new hub. */
    public void release() {
        stop();
        listener = null;
        synchronized (DeviceEventHub.class) {
            if (instance == this) instance = null;
        }
    }

    /** Opens the microphone and starts the thread that reads it; a microphone that cannot be opened is logged. */
    private void start() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (size <= 0) size = SAMPLE_RATE / 10 * 2;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, size * 2);
        } catch (IllegalArgumentException | SecurityException e) {
            Logger.e(TAG, "cannot open the microphone: " + e);
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.e(TAG, "cannot open the microphone");
            record.release();
            return;
        }
        final int pieceSize = size;
        Thread thread = new Thread(() -> read(record, pieceSize), TAG);
        thread.setDaemon(true);
        reader = thread;
        record.startRecording();
        thread.start();
    }

    /** Reads the microphone until stopped; a failed read ends recording and resets the listener. */
    private void read(AudioRecord record, int pieceSize) {
        byte[] buffer = new byte[pieceSize];
        boolean failed = false;
        try {
            while (reader == Thread.currentThread()) {
                int n = record.read(buffer, 0, buffer.length);
                if (n < 0) {
                    failed = true;
                    break;
                }
                DeviceEventListener l = listener;
                if (n > 0 && l != null && reader == Thread.currentThread()) {
                    l.onIntercomData(Arrays.copyOf(buffer, n), n);
                }
            }
        } finally {
            record.stop();
            record.release();
        }
        if (failed) {
            synchronized (this) {
                if (reader == Thread.currentThread()) reader = null;
            }
            DeviceEventListener l = listener;
            if (l != null) l.onConnectionReset();
        }
    }

    /** Hears the phone's intercom sound and the loss of the microphone. */
    public interface DeviceEventListener {
        void onIntercomData(byte[] data, int len);

        void onConnectionReset();
    }
}
