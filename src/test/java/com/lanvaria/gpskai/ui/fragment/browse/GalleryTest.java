package com.lanvaria.gpskai.ui.fragment.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DateBean;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ThumbnailManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The gallery tab: MainActivity's tab_gallery shows ContainerFragment, which lists the camera's
 * files grouped by date, each video with its cover from ThumbnailManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private StandInCamera camera;

    @After
    public void tearDown() {
        // The parcel test never sets controller or camera, so both are still null and there is
        // nothing to stop.
        if (controller == null) return;
        controller.pause().stop().destroy();
        camera.stop();
        // ThumbnailManager is reached through getInstance, so it outlives a single test and is
        // destroyed here after the activity and camera are gone.
        ThumbnailManager.getInstance().destroy();
    }

    private RecyclerView openGallery() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the tab is clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_gallery).performClick();
        // Runs the tab's fragment transaction at once, so file_list is in the hierarchy when it is
        // looked up on the next line.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return controller.get().findViewById(R.id.file_list);
    }

    /** The rows on screen: a date, or a file's name with "+" once its thumbnail shows. */
    private static List<String> rows(RecyclerView list) {
        // Rows are only bound when the list is measured and laid out. Doing that on every call
        // lets waitFor poll fresh rows, but only rows that fit in 720x1280 are seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Date headers are bare TextViews, while file rows are containers holding file_name
            // and file_thumb.
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            } else {
                ImageView thumb = row.findViewById(R.id.file_thumb);
                // The "+" is added only when the thumbnail's drawable is a BitmapDrawable. Any
                // other drawable, or none, adds no mark.
                rows.add(((TextView) row.findViewById(R.id.file_name)).getText()
                        + (thumb.getDrawable() instanceof BitmapDrawable ? "+" : ""));
            }
        }
        return rows;
    }

    @Test
    public void galleryTabShowsCameraFilesByDateWithThumbnails() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        String[][] files = {{"IMG_1.jpg", "2024-05-02 10:00"}, {"VID_1.mov", "2024-05-01 09:00"}, {"VID_2.avi", "2024-05-02 11:00"}};
        for (String[] f : files) {
            // The modification times set here are what the list is grouped by. setLastModified
            // returns false on failure, so the assert catches a time that was not applied.
            assertTrue(card.newFile(f[0]).setLastModified(day.parse(f[1]).getTime()));
        }
        camera = CameraTests.startCamera(card.getRoot());
        RecyclerView list = openGallery();
        // Both 2024-05-02 files fall under one header ahead of 2024-05-01. Only the two videos
        // carry "+".
        List<String> expected = Arrays.asList("2024-05-02", "IMG_1.jpg", "VID_2.avi+", "2024-05-01", "VID_1.mov+");
        CameraTests.waitFor(() -> rows(list).equals(expected));
    }

    @Test
    public void emptyCameraShowsEmptyList() throws Exception {
        camera = CameraTests.startCamera(card.newFolder("empty"));
        List<String> topics = new ArrayList<>();
        // Records every event topic. Waiting for FILE_LIST means the camera's reply has arrived,
        // so the zero count below is not just the state before any reply.
        CmdCallback<CmdInfo> watcher = info -> topics.add(info.getTopic());
        EventBus.getInstance().register(watcher);
        RecyclerView list = openGallery();
        CameraTests.waitFor(() -> topics.contains("FILE_LIST"));
        // The watcher is removed so it does not stay registered on the shared bus after this test.
        EventBus.getInstance().unregister(watcher);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(new ArrayList<String>(), rows(list));
    }

    @Test
    public void dateBeanAndFileInfoSurviveParcel() {
        DateBean bean = new DateBean();
        bean.setDate("2024-05-02");
        // The two entries get opposite video and selected flags, so a swapped or dropped boolean
        // changes the result.
        for (int i = 0; i < 2; i++) {
            FileInfo info = new FileInfo();
            info.setName("VID_" + i + ".mov");
            info.setPath("/DCIM/VID_" + i + ".mov");
            info.setLocalPath("/sdcard/VID_" + i + ".mov");
            info.setThumbPath("/sdcard/thumb_" + i + ".jpg");
            info.setKey("key" + i);
            info.setVideo(i == 1);
            info.setSelected(i == 0);
            bean.files.add(info);
        }
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        byte[] written = parcel.marshall();
        // marshall leaves the read position at the end, so it is rewound before the parcel is read
        // back.
        parcel.setDataPosition(0);
        DateBean copy = DateBean.CREATOR.createFromParcel(parcel);
        assertEquals(bean, copy);
        assertEquals("VID_1.mov", copy.files.get(1).getName());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Writing the copy again and comparing bytes checks every written field, whatever equals
        // compares.
        assertArrayEquals(written, again.marshall());
    }
}
