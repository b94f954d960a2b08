/*
 * Takes photos from the loopback camera's stream in both formats. Each capture is created by
 * RecorderFactory.createEncoder and listens on the stream. After start() the next frame is saved
 * under StoragePaths.photoDir, with the Bitmap sent to onCaptured. Releasing inside onCaptured
 * lets the next start() take another photo with a new file name. A frame that is not a valid image
 * leads to onFailed.
 */
package com.lanvaria.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.core.capture.CaptureCallback;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One photo from the camera's stream, as the live view takes it: RecorderFactory.createEncoder
 * for the stream's format, its listener on the stream, start(), and the next frame becomes a
 * picture file reported to the callback; the same capture takes the next photo after release().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCaptureTest {

    @Test
    public void nextFrameBecomesAPictureFileForEitherFormat() throws Exception {
        StandInCamera camera = CameraTests.startCamera(null);
        RealtimeStream stream = new RealtimeStream();
        assertTrue(stream.create(2224, CameraTests.LOOPBACK));
        // format 0 keeps the frame's size; format 1 converts the frame at the stream's size (640x480)
        int[][] sizes = {{64, 48}, {640, 480}};
        for (int format = 0; format < 2; format++) {
            // One capture per format, reused for all three start() calls below.
            final PhotoCapture capture = RecorderFactory.createEncoder(stream, format);
            final List<Object> results = new ArrayList<>();
            stream.registerStreamListener(capture.getStreamListener());
            capture.setOnCaptureListener(new CaptureCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    results.add(bitmap);
                    // Releasing in the callback is what lets the next start() take a new photo.
                    capture.release();
                }

                @Override
                public void onFailed() {
                    results.add("failed");
                }
            });
            String previous = null;
            for (int photo = 0; photo < 2; photo++) {
                capture.start();
                camera.sendVideo(camera.getJpeg());
                camera.sendVideo(camera.getJpeg());
                // Polls until the callback has run.
                CameraTests.waitFor(() -> !results.isEmpty());
                Bitmap bitmap = (Bitmap) results.remove(0);
                File file = new File(capture.getFilePath());
                assertEquals(StoragePaths.photoDir, file.getParent());
                // Each photo gets a new file name, so the second does not overwrite the first.
                assertNotEquals(previous, file.getName());
                previous = file.getName();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the type and size from the saved bytes, without
                // decoding pixels.
                options.inJustDecodeBounds = true;
                byte[] saved = Files.readAllBytes(file.toPath());
                BitmapFactory.decodeByteArray(saved, 0, saved.length, options);
                assertEquals("image/jpeg", options.outMimeType);
                assertEquals(sizes[format][0], options.outWidth);
                assertEquals(sizes[format][1], options.outHeight);
                // The Bitmap handed to the callback has the same width as the saved file.
                assertEquals(options.outWidth, bitmap.getWidth());
            }
            assertTrue(results.isEmpty());
            capture.start();
            // Three bytes are not an image, so this capture reports "failed".
            camera.sendVideo(new byte[]{1, 2, 3});
            CameraTests.waitFor(() -> !results.isEmpty());
            assertEquals("failed", results.get(0));
            // The listener is removed before the next format's capture registers its own.
            stream.unregisterStreamListener(capture.getStreamListener());
        }
        camera.stop();
    }
}
