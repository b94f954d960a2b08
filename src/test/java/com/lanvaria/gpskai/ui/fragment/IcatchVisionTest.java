package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.icatchtek.camera.StandInCamera;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Vision modes and the panorama on the iCatch camera's live view. Tracking and palm
 * control follow what moves in the camera's frames and set the drone's tracking bits, obstacle
 * avoidance sets the drone's mode; the panorama's shots are frames, stitched into one picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcatchVisionTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;
    private StandInCamera camera;
    private int step;

    @Before
    public void setUp() throws Exception {
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION, true, VisionModesTest.VISION);
        screen = drone.view();
        camera = StandInCamera.at(CameraTests.LOOPBACK);
        CameraTests.waitFor(camera::isPreviewing);
    }

    @After
    public void tearDown() {
        drone.close();
    }

    /** A 64x48 JPEG of the colour, with a white square one pixel further right than the last when moving. */
    private byte[] frame(int color, boolean moving) {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        if (moving) {
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            int x = 4 + step++ % 40;
            new Canvas(frame).drawRect(x, 16, x + 16, 32, white);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private void movingFrame() {
        camera.sendFrame(frame(Color.BLACK, true));
    }

    @Test
    public void trackingFromTheMenuFollowsTheMovingTargetAndALockedTargetKeepsTheItemsFromRestarting() throws Exception {
        View overlay = screen.findViewById(R.id.rect_view);
        // the tracking item starts palm control and, before a target is held, ends it
        drone.tapMenu(7);
        assertEquals(drone.activity.getString(R.string.start_palm), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        drone.tapMenu(7);
        assertEquals(View.GONE, overlay.getVisibility());

        drone.tapMenu(6);
        assertEquals(drone.activity.getString(R.string.start_vision), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        LiveView.every40ms(this::movingFrame, () -> drone.activity.tracking);
        VisionModesTest.trackingSent(drone, true, 0x80);
        for (int i = 0; i < 30; i++) movingFrame();
        drone.tapMenu(6);
        assertEquals(drone.activity.getString(R.string.bizhang_tip), ShadowToast.getTextOfLatestToast());
        drone.tapMenu(7);
        assertEquals(drone.activity.getString(R.string.bizhang_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gestureAndObstacleSwitchesStartTheirModesAndExcludeEachOther() throws Exception {
        VisionModesTest.switchesStartTheirModesAndExcludeEachOther(drone, this::movingFrame);
    }

    /** Taps the round menu's panorama item (inner item 3, left of the centre), then picks the kind. */
    private void panoramaItem(boolean pick) {
        drone.tapInnerMenu(3);
        if (pick) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            PanoramaTest.withText(dialog.getWindow().getDecorView(), drone.activity.getString(R.string.text_panorama_0)).performClick();
            LoopbackDrone.idle(0);
        }
    }

    /**
     * The photo button takes the next shot: a frame of the colour, listed as the n-th thumbnail and
     * saved in the pano folder. The folder is waited for too: a cancelled panorama leaves its
     * thumbnail counted until the next shot is listed, and a shot taken before the last is added
     * could be stitched ahead of it.
     */
    private void shot(RecyclerView thumbnails, int n, int color) throws InterruptedException {
        LoopbackDrone.click(screen.findViewById(R.id.video_takephoto));
        LiveView.every40ms(() -> camera.sendFrame(frame(color, false)),
                () -> thumbnails.getAdapter().getItemCount() == n && files(StoragePaths.panoDir).length >= n);
    }

    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 80;
    }

    private static File[] files(String folder) {
        File[] all = new File(folder).listFiles();
        return all == null ? new File[0] : all;
    }

    @Test
    public void panoramaShotsAreFramesStitchedIntoAPictureOnAThumbnailTap() throws Exception {
        Set<String> old = new HashSet<>();
        for (File file : files(StoragePaths.photoDir)) old.add(file.getName());
        RecyclerView thumbnails = screen.findViewById(R.id.video_pano_photo);
        // the menu item cancels a panorama under way: its shots are deleted and unlisted
        panoramaItem(true);
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        shot(thumbnails, 1, Color.GRAY);
        assertTrue(files(StoragePaths.panoDir).length > 0);
        panoramaItem(false);
        assertEquals(0, files(StoragePaths.panoDir).length);
        assertEquals(View.GONE, thumbnails.getVisibility());

        panoramaItem(true);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) shot(thumbnails, i + 1, colors[i]);
        LoopbackDrone.idle(100);
        thumbnails.findViewHolderForAdapterPosition(0).itemView.performClick();
        View thumbnail = screen.findViewById(R.id.gesture_thum);
        LiveView.every40ms(() -> { }, () -> thumbnail.getVisibility() == View.VISIBLE);
        Bitmap picture = null;
        // the widest new picture: an earlier test's frame grabs may still land in the shared folder
        for (File file : files(StoragePaths.photoDir)) {
            if (old.contains(file.getName())) continue;
            byte[] data = Files.readAllBytes(file.toPath());
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (decoded != null && (picture == null || decoded.getWidth() > picture.getWidth())) picture = decoded;
        }
        assertNotNull(picture);
        // 64 px each, overlapping by a tenth
        assertEquals(64 * 3 - 6 * 2, picture.getWidth());
        assertTrue(near(picture.getPixel(30, 24), Color.RED) && near(picture.getPixel(150, 24), Color.BLUE));
        assertEquals(View.GONE, thumbnails.getVisibility());
    }
}
