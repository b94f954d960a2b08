package com.lanvaria.gpskai.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.sdk.device.thumb.ThumbCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thumbnails from the camera: each request goes from the queue thread through the command client,
 * the camera's reply opens the thumbnail channel, and every picture reaches the request's
 * ThumbCallback on the main thread with the FileInfo it belongs to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailManagerTest {

    private static FileInfo file(String name, boolean video) {
        FileInfo info = new FileInfo();
        info.setName(name);
        info.setPath("/DCIM/" + name);
        info.setVideo(video);
        return info;
    }

    /** Records "start", then each item's name with its picture, on the thread it was called on. */
    private static class Recorder implements ThumbCallback<FileInfo> {
        final List<String> events = new ArrayList<>();
        final List<byte[]> pictures = new ArrayList<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onThumbnail(FileInfo item, byte[] jpeg) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(item.getName());
            pictures.add(jpeg);
        }

        @Override
        public void onError(String msg) {
            events.add("error:" + msg);
        }
    }

    @Test
    public void queuedRequestsDeliverEachPictureWithItsFile() throws Exception {
        StandInCamera camera = CameraTests.startCamera(null);
        Recorder covers = new Recorder();
        Recorder frame = new Recorder();
        ThumbnailManager manager = ThumbnailManager.getInstance();
        try {
            // photos get no cover: the pictures must go to the two videos, not to the photo first in the list
            manager.requestCoverThumbs(Arrays.asList(file("a.jpg", false), file("b.mov", true), file("c.avi", true)), covers);
            manager.requestFrameThumb(file("d.mov", true), frame);
            CameraTests.waitFor(() -> covers.events.size() == 3 && frame.events.size() == 2);
        } finally {
            manager.destroy();
            camera.stop();
        }
        assertEquals(Arrays.asList("start", "b.mov", "c.avi"), covers.events);
        assertEquals(Arrays.asList("start", "d.mov"), frame.events);
        // an .avi picture comes as the camera sent it; others go through the frame codec to a new JPEG
        assertArrayEquals(camera.getJpeg(), covers.pictures.get(1));
        assertFalse(Arrays.equals(camera.getJpeg(), covers.pictures.get(0)));
        for (byte[] jpeg : Arrays.asList(covers.pictures.get(0), frame.pictures.get(0))) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(64, bitmap.getWidth());
            assertEquals(48, bitmap.getHeight());
        }
    }

    @Test
    public void aRequestTheCameraMissedDoesNotHoldUpTheNext() throws Exception {
        Recorder missed = new Recorder();
        Recorder missedCovers = new Recorder();
        Recorder next = new Recorder();
        ThumbnailManager manager = ThumbnailManager.getInstance();
        StandInCamera camera = null;
        try {
            CameraTests.startCamera(null).stop();
            manager.requestFrameThumb(file("a.mov", true), missed);
            manager.requestCoverThumb(file("c.mov", true), missedCovers);
            CameraTests.waitFor(() -> ShadowLog.getLogsForTag("ThumbnailManager").stream()
                    .filter(log -> log.msg.equals("Send failed")).count() == 2);
            camera = CameraTests.startCamera(null);
            manager.requestFrameThumb(file("b.mov", true), next);
            CameraTests.waitFor(() -> next.events.size() == 2);
        } finally {
            manager.destroy();
            if (camera != null) camera.stop();
        }
        assertEquals(Arrays.asList("start", "b.mov"), next.events);
        // each caller hears that its request was not sent
        assertEquals(Arrays.asList("error:Send failed"), missed.events);
        assertEquals(Arrays.asList("error:Send failed"), missedCovers.events);
    }
}
