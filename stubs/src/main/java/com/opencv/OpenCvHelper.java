/*
 * Stand-in for the com.opencv JNI helper around OpenCV's panorama stitcher
 * (com.opencv.OpenCvHelper). OpenCV's native code cannot load in this JVM, so stitching is plain:
 * the added images are joined side by side (top to bottom when vertical), each next image laid
 * over the end of the one before by the given percent of that one's size. As with the one native
 * stitcher it stands for, the images and the direction are held once for all instances, which is
 * why release() and reset() are static.
 */
package com.opencv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OpenCvHelper {
    private static final List<Bitmap> IMAGES = new ArrayList<>();
    private static volatile boolean vertical;

    public void setVertical(boolean vertical) {
        OpenCvHelper.vertical = vertical;
    }

    /**
     * Adds the next image, resized by scale. With copy the stitcher keeps its own pixels, so the
     * caller may recycle the bitmap.
     */
    public void addImage(Bitmap bitmap, float scale, boolean copy) {
        Bitmap image = bitmap;
        if (scale != 1f) {
            image = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        if (copy && image == bitmap) {
            image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        synchronized (IMAGES) {
            IMAGES.add(image);
        }
    }

    /**
     * Joins the added images into one picture and saves it as a JPEG at path (a file path; name is
     * that file's name). type and level pick the real stitcher's projection and detail, which a
     * flat join has no use for; percent is how much each image overlaps the one before. Returns
     * the picture, or null when no image was added or the file could not be written.
     */
    public Bitmap stitch(Context context, String path, String name, int type, int level, int percent) {
        List<Bitmap> images;
        synchronized (IMAGES) {
            images = new ArrayList<>(IMAGES);
        }
        if (images.isEmpty()) return null;
        boolean down = vertical;
        int[] offsets = new int[images.size()];
        int along = 0, across = 0;
        for (int i = 0; i < images.size(); i++) {
            Bitmap b = images.get(i);
            int length = down ? b.getHeight() : b.getWidth();
            offsets[i] = along;
            along += length - (i < images.size() - 1 ? length * percent / 100 : 0);
            across = Math.max(across, down ? b.getWidth() : b.getHeight());
        }
        Bitmap result = down ? Bitmap.createBitmap(across, along, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(along, across, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < images.size(); i++) {
            canvas.drawBitmap(images.get(i), down ? 0 : offsets[i], down ? offsets[i] : 0, null);
        }
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            result.recycle();
            return null;
        }
        return result;
    }

    /** Frees the images the stitcher holds. */
    public static void release() {
        synchronized (IMAGES) {
            IMAGES.clear();
        }
    }

    /** Drops the images added so far, so that the next image starts a new panorama. */
    public static void reset() {
        release();
    }
}
