/*
 * Stand-in for RxFFmpeg's (io.microshow.rxffmpeg) editor, EpEditor. ffmpeg is not rebuilt: each job
 * writes its output file from its inputs' bytes, at once, then calls back. Concatenating joins the
 * inputs' bytes in order; mixing music into a video writes the video's bytes followed by the
 * music's; converting copies the input. A missing input or an unwritable output calls a(message).
 */
package io.microshow.rxffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class EpEditor {
    private static final EpEditor INSTANCE = new EpEditor();

    /** The output option: where a job writes its result. */
    public static class b {
        final String path;

        public b(String path) {
            this.path = path;
        }
    }

    public static EpEditor a() {
        return INSTANCE;
    }

    /** Concatenates the inputs, in order, into the output. */
    public void a(Context context, List<a> inputs, b output, c_2 callback) {
        List<String> paths = new ArrayList<>();
        for (a input : inputs) {
            paths.add(input.path);
        }
        write(paths, output.path, callback);
    }

    /** Puts the music under the video (the volumes are not applied by this stand-in). */
    public void a(String video, String music, String output, float videoVolume, float musicVolume, c_2 callback) {
        List<String> paths = new ArrayList<>();
        paths.add(video);
        paths.add(music);
        write(paths, output, callback);
    }

    /** Converts the input into the output's format. */
    public void a(String input, b output, c_2 callback) {
        List<String> paths = new ArrayList<>();
        paths.add(input);
        write(paths, output.path, callback);
    }

    private static void write(List<String> inputs, String output, c_2 callback) {
        try (OutputStream out = new FileOutputStream(output)) {
            for (String input : inputs) {
                Files.copy(new File(input).toPath(), out);
            }
        } catch (IOException | RuntimeException ex) {
            new File(output).delete();
            callback.a(String.valueOf(ex.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
