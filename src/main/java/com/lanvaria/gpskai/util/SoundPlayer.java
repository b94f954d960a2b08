package com.lanvaria.gpskai.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the app's prompt sounds as short tones, by prompt code: 2 a control was touched,
 * 6 and 7 the low-battery levels (a warning tone), any other code an acknowledgement tone.
 */
public final class SoundPlayer {
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private ToneGenerator tones;
    private int volume = ToneGenerator.MAX_VOLUME;
    private boolean enabled = true;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    public synchronized void play(int code) {
        if (!enabled || volume == 0) return;
        if (tones == null) tones = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
        int tone;
        if (code == 2) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (code == 6 || code == 7) {
            tone = ToneGenerator.TONE_PROP_NACK;
        } else {
            tone = ToneGenerator.TONE_PROP_ACK;
        }
        tones.startTone(tone);
    }

    /** Stops the tone now playing. */
    public synchronized void stop() {
        if (tones != null) tones.stopTone();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The prompts' volume, 0 (silent) to ToneGenerator.MAX_VOLUME. */
    public synchronized void setVolume(int volume) {
        this.volume = volume;
        release();
    }

    /** Frees the tone generator; the next play makes a new one. */
    public synchronized void release() {
        if (tones != null) {
            tones.release();
            tones = null;
        }
    }
}
