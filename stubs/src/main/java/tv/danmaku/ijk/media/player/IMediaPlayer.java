/*
 * Stand-in for ijkplayer's player interface (tv.danmaku.ijk.media.player.IMediaPlayer): the calls
 * and listeners the project's IjkVideoView uses, and the video output through which the stand-in
 * player hands over its decoded frames as Bitmaps.
 */
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;

public interface IMediaPlayer {
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_IO = -1004;
    int MEDIA_ERROR_UNSUPPORTED = -1010;

    void setDataSource(String path);

    void prepareAsync();

    void start();

    void stop();

    void release();

    boolean isPlaying();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnVideoFrameListener(OnVideoFrameListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /** The player's video output: receives each decoded frame, on the player's reading thread. */
    interface OnVideoFrameListener {
        void onVideoFrame(IMediaPlayer mp, Bitmap frame);
    }
}
