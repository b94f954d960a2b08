package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The panorama from the round menu: the kind is asked for, each shot is the stream's next frame,
 * saved and listed as a thumbnail; a tap on a thumbnail or the sixteenth shot stitches the shots
 * side by side into a picture that is saved and shown as a thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class PanoramaTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private LiveView live;
    private RecyclerView thumbnails;
    /** The photo folder's pictures from before (earlier tests, earlier panoramas). */
    private final Set<String> old = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));
        thumbnails = live.view(R.id.video_pano_photo);
        for (File file : files(StoragePaths.photoDir, "")) old.add(file.getName());
    }

    @After
    public void tearDown() {
        live.close();
    }

    /** Taps the round menu's panorama item (inner item 3, left of the centre), then picks the kind. */
    private void startPanorama(String kind) {
        live.tap(live.view(R.id.video_menu));
        LiveView.idle(600);
        View menu = live.view(R.id.circle_image_view);
        float x = menu.getWidth() / 2f - Math.min(menu.getWidth(), menu.getHeight()) / 2f * 0.35f;
        float y = menu.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        LiveView.idle(0);
        if (kind != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View option = withText(dialog.getWindow().getDecorView(), kind);
            assertNotNull("no option " + kind, option);
            option.performClick();
            LiveView.idle(0);
        }
    }

    /** The view under view that shows this text, or null. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private int listed() {
        return thumbnails.getAdapter().getItemCount();
    }

    /** The camera sends frames of the colour until the shot is listed as the n-th thumbnail. */
    private void shot(int n, int color) throws InterruptedException {
        if (n > 1) live.tap(live.view(R.id.video_takephoto));
        LiveView.every40ms(() -> live.camera.sendVideo(LiveView.jpeg(color)), () -> listed() == n);
    }

    private static List<File> files(String folder, String part) {
        List<File> out = new ArrayList<>();
        File[] all = new File(folder).listFiles();
        if (all != null) for (File f : all) if (f.getName().contains(part)) out.add(f);
        return out;
    }

    /** The new picture in the photo folder as wide as the shots joined (64 px each, 6 px overlap). */
    private Bitmap panorama(int shots) {
        for (File file : files(StoragePaths.photoDir, "")) {
            if (old.contains(file.getName())) continue;
            Bitmap picture = null;
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (java.io.IOException e) {
                // still being written
            }
            if (picture != null && picture.getWidth() == 64 * shots - 6 * (shots - 1)) return picture;
        }
        return null;
    }

    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void shotsAreSavedListedAndATapOnAThumbnailStitchesThemIntoAPanorama() throws Exception {
        int before = files(StoragePaths.panoDir, "pano_num").size();
        startPanorama(live.activity.getString(R.string.text_panorama_0));
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        for (int i = 0; i < 3; i++) shot(i + 1, COLORS[i]);
        assertEquals(before + 3, files(StoragePaths.panoDir, "pano_num").size());

        LiveView.idle(100);
        thumbnails.findViewHolderForAdapterPosition(0).itemView.performClick();
        ImageView thumbnail = live.view(R.id.gesture_thum);
        LiveView.every40ms(() -> { }, () -> thumbnail.getVisibility() == View.VISIBLE);
        Bitmap picture = panorama(3);
        assertNotNull(picture);
        assertEquals(48, picture.getHeight());
        for (int i = 0; i < 3; i++) assertTrue(near(picture.getPixel(30 + 58 * i, 24), COLORS[i]));
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue(near(shown.getPixel(5, shown.getHeight() / 2), Color.RED));
        assertTrue(near(shown.getPixel(shown.getWidth() - 5, shown.getHeight() / 2), Color.BLUE));
        assertEquals(0, listed());
        assertEquals(View.GONE, thumbnails.getVisibility());
    }

    @Test
    public void aCancelledPanoramaLeavesNothingBehindAndTheSixteenthShotStitches() throws Exception {
        // the menu item cancels a panorama under way: its shots are deleted and unlisted
        String horizontal = live.activity.getString(R.string.text_panorama_0);
        startPanorama(horizontal);
        shot(1, Color.BLUE);
        shot(2, Color.BLUE);
        startPanorama(null);
        assertEquals(0, files(StoragePaths.panoDir, "pano_num").size());
        assertEquals(View.GONE, thumbnails.getVisibility());

        // the next starts from none: its sixteenth shot stitches its own sixteen
        startPanorama(horizontal);
        for (int i = 0; i < 15; i++) shot(i + 1, COLORS[i % 3]);
        live.tap(live.view(R.id.video_takephoto));
        LiveView.every40ms(() -> live.camera.sendVideo(LiveView.jpeg(COLORS[0])), () -> panorama(16) != null);
        assertTrue(near(panorama(16).getPixel(30, 24), Color.RED));
        LiveView.every40ms(() -> { }, () -> listed() == 0);
        startPanorama(horizontal);
        shot(1, Color.GREEN);
    }
}
