package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Photos from the live view: the photo button and the take_photo broadcast (with its countdown)
 * ask the camera for a photo; the local capture takes the next frame of the stream into a picture
 * file and shows its thumbnail. With the iCatch camera, the photo button and the countdown take
 * the stream's next frame into a JPEG and show its thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhotoTest {
    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) live.close();
    }

    @Test
    public void photoButtonAndCountdownBroadcastAskTheCameraForAPhoto() throws Exception {
        live = LiveView.start();
        live.tap(live.view(R.id.video_takephoto));
        live.awaitReceived("APP_TAKE_PHOTO", 1);

        // The take_photo broadcast counts 3 s down in the countdown view, then takes the photo.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanvaria_take_photo"));
        LiveView.idle(1500);
        assertEquals(View.VISIBLE, live.view(R.id.video_con_time).getVisibility());
        assertEquals(1, live.received("APP_TAKE_PHOTO"));
        LiveView.idle(2000);
        assertEquals(View.GONE, live.view(R.id.video_con_time).getVisibility());
        live.awaitReceived("APP_TAKE_PHOTO", 2);
    }

    @Test
    public void localCaptureSavesTheNextFrameAndShowsItsThumbnail() throws Exception {
        // With PCM on, coming back from the full screen view takes a photo from the stream.
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "pcm", true);
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
        live.tap(live.view(R.id.video_fullscreen));
        Intent playback = shadowOf(live.activity).getNextStartedActivityForResult().intent;
        Set<String> before = new HashSet<>(Arrays.asList(new File(StoragePaths.photoDir).list()));
        shadowOf(live.activity).receiveResult(playback, Activity.RESULT_OK, null);

        ImageView thumbnail = live.view(R.id.gesture_thum);
        live.sendFramesUntil(() -> thumbnail.getVisibility() == View.VISIBLE
                && thumbnail.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        Set<String> after = new HashSet<>(Arrays.asList(new File(StoragePaths.photoDir).list()));
        after.removeAll(before);
        assertEquals(1, after.size());
        byte[] file = Files.readAllBytes(new File(StoragePaths.photoDir, after.iterator().next()).toPath());
        assertEquals(48, BitmapFactory.decodeByteArray(file, 0, file.length).getHeight());

        // The thumbnail goes after 2 s.
        LiveView.idle(2100);
        assertFalse(thumbnail.getVisibility() == View.VISIBLE);
        assertEquals(0, live.received("APP_TAKE_PHOTO"));
    }

    /** Whether the file holds a whole picture (it is written on a thread of its own). */
    private static boolean decodes(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static Set<String> files(String folder) {
        String[] names = new File(folder).list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void icatchPhotoButtonAndCountdownSaveTheNextFrameAndShowItsThumbnail() throws Exception {
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);
        Set<String> before = files(StoragePaths.recordDir);
        ImageView thumbnail = live.view(R.id.gesture_thum);

        live.tap(live.view(R.id.video_takephoto));
        LiveView.idle(600);
        live.sendFramesUntil(() -> thumbnail.getVisibility() == View.VISIBLE && files(StoragePaths.recordDir).size() > before.size());
        Set<String> made = files(StoragePaths.recordDir);
        made.removeAll(before);
        assertEquals(1, made.size());
        File photo = new File(StoragePaths.recordDir, made.iterator().next());
        CameraTests.waitFor(() -> decodes(photo));
        assertEquals(144, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
        LiveView.idle(2100);
        assertEquals(View.GONE, thumbnail.getVisibility());

        // The take_photo broadcast counts 3 s down, then takes the next one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanvaria_take_photo"));
        LiveView.idle(1500);
        assertEquals(View.VISIBLE, live.view(R.id.video_con_time).getVisibility());
        LiveView.idle(2200);
        live.sendFramesUntil(() -> files(StoragePaths.recordDir).size() == before.size() + 2);
    }
}
