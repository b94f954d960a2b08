package com.lanvaria.gpskai.ui.widget.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The texture of a played stream: it runs an IjkMediaPlayer on an address and passes each frame
 * the player decodes to its video view on the main thread. In realtime mode a frame that comes
 * while the previous one still waits to be drawn replaces it, so the picture never falls behind
 * the stream; otherwise every frame is drawn in turn.
 */
public class MediaController extends VideoTextureRenderer {
    private final IjkMediaPlayer player = new IjkMediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicReference<Bitmap> waiting = new AtomicReference<>();
    private final IjkVideoView view;
    private volatile boolean realtime;

    MediaController(IjkVideoView view) {
        this.view = view;
    }

    void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    /** Starts preparing the player on the address; the listeners hear of it on the main thread. */
    void open(String address, IMediaPlayer.OnPreparedListener onPrepared, IMediaPlayer.OnErrorListener onError) {
        player.setOnPreparedListener(onPrepared);
        player.setOnErrorListener(onError);
        player.setOnVideoFrameListener((mp, frame) -> {
            if (!realtime) {
                mainHandler.post(() -> view.onPlayerFrame(this, frame));
            } else if (waiting.getAndSet(frame) == null) {
                mainHandler.post(() -> view.onPlayerFrame(this, waiting.getAndSet(null)));
            }
        });
        player.setDataSource(address);
        player.prepareAsync();
    }

    void start() {
        player.start();
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    void release() {
        player.release();
        super.release();
    }
}
