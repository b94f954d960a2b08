package com.lanvaria.core.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.lib.dv.control.player.Stream;
import com.lanvaria.gpskai.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo capture for a stream of JPEG frames (format 0): the frame decodes to a bitmap, which is
 * saved as a JPEG file.
 */
public class BmpPhotoCapture extends PhotoCapture {

    BmpPhotoCapture(Stream stream) {
        super(stream);
    }

    @Override
    protected void capture(byte[] frame) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bitmap == null) {
            Logger.e(TAG, "Cannot decode frame");
            notifyFailed();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getFilePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Logger.e(TAG, "Save photo failed: " + e.getMessage());
            notifyFailed();
            return;
        }
        notifyCaptured(bitmap);
    }
}
