/*
 * Stand-in for RxFFmpeg's (io.microshow.rxffmpeg) media info helper: a(path) gives a media file's
 * duration in ms, read through android.media.MediaMetadataRetriever (0 when it can't be read).
 */
package io.microshow.rxffmpeg;

import android.media.MediaMetadataRetriever;

public class e {
    public static long a(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException ex) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
