/*
 * Builds a song picker from the public Music directory. onCreate either lists the files right away
 * or shows a no-permission message and asks for the read permission, and a grant then fills the
 * list. querySongs keeps only files with a known audio extension, in sorted order, and reads each
 * one's duration. The same songs list backs both the adapter labels and the tap handler, so a
 * tapped row's position indexes the matching Song.
 */
package com.lanvaria.gpskai.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the songs in the phone's music folder and returns the one tapped as the "data" extra (a
 * Song) with RESULT_OK. Reading the music needs the user's permission, asked for when missing.
 */
public class MusicLibraryActivity extends BaseActivity {
    /**
     * Matched in onRequestPermissionsResult so only this activity's own request refreshes the
     * list.
     */
    private static final int PERMISSION_REQUEST = 1;
    /**
     * Compared with the lower-cased extension, so "Track.MP3" matches "mp3".
     */
    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr");

    private final List<Song> songs = new ArrayList<>();
    private TextView emptyText;
    private ListView listView;

    /** Opens the library for the fragment; the chosen song comes back to its onActivityResult. */
    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), MusicLibraryActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_library);
        emptyText = findViewById(R.id.activity_music_empty);
        listView = findViewById(R.id.activity_music_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes songs because showSongs builds the labels from that same list,
                // in the same order.
                setResult(RESULT_OK, new Intent().putExtra("data", songs.get(position)));
                finish();
            }
        });
        if (ContextCompat.checkSelfPermission(this, readPermission()) == PackageManager.PERMISSION_GRANTED) {
            showSongs();
        } else {
            showEmpty(R.string.activity_music_no_permission);
            ActivityCompat.requestPermissions(this, new String[]{readPermission()}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a denial, or an empty result when the request is interrupted, the no-permission
        // message stays.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showSongs();
        }
    }

    private static String readPermission() {
        // API 33 and above use the audio-only media permission; older releases use the storage
        // read permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void showSongs() {
        songs.clear();
        songs.addAll(querySongs());
        if (songs.isEmpty()) {
            showEmpty(R.string.activity_music_empty);
            return;
        }
        List<String> labels = new ArrayList<>();
        for (Song song : songs) {
            // Milliseconds become minutes and seconds: 185000 ms gives 185 s, shown as "3:05". A
            // duration of 0 shows "0:00".
            int seconds = song.duration / 1000;
            labels.add(String.format(Locale.US, "%s  %d:%02d", song.title, seconds / 60, seconds % 60));
        }
        emptyText.setVisibility(View.GONE);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_song, R.id.item_song_title, labels));
    }

    private void showEmpty(int messageId) {
        emptyText.setText(messageId);
        emptyText.setVisibility(View.VISIBLE);
        // Clears the old rows so none stay visible beside the message.
        listView.setAdapter(null);
    }

    /**
     * The audio files of the music folder, by name: the title is the name without its extension,
     * path and url are the file, uri its file uri, and the duration is read from the file.
     */
    private List<Song> querySongs() {
        List<Song> result = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        // listFiles returns null when the folder is missing or unreadable; the list is then empty
        // and the empty message shows.
        if (files == null) return result;
        // File sorts by path, so the list follows file-name order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // dot <= 0 skips names with no extension and names that start with a dot, such as
            // ".mp3"; directories are skipped too.
            if (!file.isFile() || dot <= 0
                    || !AUDIO_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.US))) {
                continue;
            }
            Song song = new Song();
            song.title = name.substring(0, dot);
            song.path = file.getPath();
            song.url = song.path;
            song.uri = Uri.fromFile(file).toString();
            song.duration = readDuration(song.path);
            result.add(song);
        }
        return result;
    }

    /** The file's length in milliseconds, 0 when it cannot be read. */
    private static int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A value that is not a number throws NumberFormatException, a RuntimeException, and
            // so also gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Runs on every path, including the early returns, so the retriever is always
                // released.
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }
}
