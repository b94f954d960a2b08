package com.lanvaria.gpskai.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanvaria.gpskai.ui.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Files the app shares, saves and removes.
 */
public final class FileShareUtil {
    private FileShareUtil() {
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Adds the file to the phone's gallery (the media store) as the given type. */
    public static void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /**
     * Offers the file to other apps (the system's share sheet), through the app's FileProvider,
     * whose authority is the package name + ".fileprovider".
     */
    public static void shareFile(Context context, File file, String mimeType) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Writes the content's text (its toString()) to dir/name, making dir if needed, replacing the
     * file or appending to it; then shares the file as text when asked. False when it could not be written.
     */
    public static boolean saveFile(String dir, String name, Object content, boolean append, boolean share) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try (Writer writer = new FileWriter(file, append)) {
            writer.write(String.valueOf(content));
        } catch (IOException e) {
            Logger.error("FileShareUtil", "cannot write " + file + ": " + e);
            return false;
        }
        if (share) shareFile(MainApplication.getInstance(), file, "text/plain");
        return true;
    }
}
