package com.lanvaria.gpskai.util.mix;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lanvaria.gpskai.util.Logger;

import java.io.IOException;

/**
 * Plays the song chosen for a recording; a new song stops the one before.
 */
public final class MusicPlayer {
    private static final String TAG = "MusicPlayer";
    private static final MusicPlayer INSTANCE = new MusicPlayer();
    private MediaPlayer player;

    private MusicPlayer() {
    }

    public static MusicPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays the song at url: a file path or a content/http uri. */
    public synchronized void play(Activity activity, String url) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(activity, Uri.parse(url));
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // A song that cannot be opened leaves the recording without music.
            Logger.error(TAG, "cannot play " + url + ": " + e);
            player.release();
            player = null;
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.prepareAsync();
    }

    /** Stops the song playing, if any. */
    public synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
