package com.lanvaria.gpskai.util.mix;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanvaria.gpskai.bean.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the songs on the phone, as the system's media store knows them.
 */
public final class MediaScanner {
    private static final MediaScanner INSTANCE = new MediaScanner();

    private MediaScanner() {
    }

    public static MediaScanner getInstance() {
        return INSTANCE;
    }

    /** The phone's songs by title; each plays from its media-store uri (uri and url). */
    public List<Song> scan(Activity activity) {
        List<Song> songs = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // The resolver gives no cursor when the media store cannot be reached.
        if (cursor == null) return songs;
        try {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.title = cursor.getString(1);
                song.path = cursor.getString(2);
                song.duration = cursor.getInt(3);
                song.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)).toString();
                song.url = song.uri;
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
