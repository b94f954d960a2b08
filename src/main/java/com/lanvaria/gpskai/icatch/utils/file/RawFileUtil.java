package com.lanvaria.gpskai.icatch.utils.file;

import com.lanvaria.gpskai.ui.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies the app's raw resources (the firmware files it carries) to the phone's storage.
 */
public final class RawFileUtil {
    private RawFileUtil() {
    }

    /** Copies the raw resource to dir/name (making dir, replacing the file) and returns its bytes as text. */
    public static String copyRawAndRead(int rawRes, String dir, String name) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = MainApplication.getInstance().getResources().openRawResource(rawRes)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                content.write(buffer, 0, n);
            }
        }
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            content.writeTo(out);
        }
        return new String(content.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
