package com.lanvaria.gpskai.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Turns a video frame into a Bitmap: encoded images (JPEG, PNG) are decoded; anything else is
 * taken as raw pixels of the given size, 4 bytes (R, G, B, A) or 3 bytes (R, G, B) each.
 */
public class BitmapConverter {

    private static final BitmapConverter INSTANCE = new BitmapConverter();

    public static BitmapConverter getInstance() {
        return INSTANCE;
    }

    /** Returns null when the data is neither an image nor enough pixels for width x height. */
    public Bitmap toBitmap(byte[] data, int width, int height) {
        if (isEncoded(data)) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        int count = width * height;
        if (count <= 0) {
            return null;
        }
        int bytesPerPixel;
        if (data.length >= count * 4) {
            bytesPerPixel = 4;
        } else if (data.length >= count * 3) {
            bytesPerPixel = 3;
        } else {
            return null;
        }
        int[] pixels = new int[count];
        for (int i = 0, p = 0; i < count; i++, p += bytesPerPixel) {
            int alpha = bytesPerPixel == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = alpha << 24 | (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** JPEG starts with FF D8, PNG with 89 'P' 'N' 'G'. */
    private static boolean isEncoded(byte[] data) {
        if (data.length < 4) {
            return false;
        }
        boolean jpeg = (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
        boolean png = (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return jpeg || png;
    }
}
