package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.video.record.LocalRecording;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The live view's broadcast receiver, registered while it shows: signal strength, language change,
 * hold, and the photo and video requests (take_photo, take_video with its stop value, and the
 * countdowns' time_finish_video). The iCatch camera's live view registers the same receiver.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ActionReceiverTest {
    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) live.close();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        LiveView.idle(0);
    }

    private int wifiIcon() {
        ImageView icon = live.view(R.id.gps_wifi_strength);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void signalLanguageHoldAndPhotoBroadcasts() throws Exception {
        live = LiveView.start();
        broadcast(new Intent("com.lanvaria_rssi").putExtra("com.lanvaria_rssi_num", 3));
        assertEquals(R.mipmap.bg_wifi3, wifiIcon());
        broadcast(new Intent("com.lanvaria_rssi").putExtra("com.lanvaria_rssi_num", 9));
        assertEquals(R.mipmap.bg_wifi_not, wifiIcon());

        // A language change names the device again: here the camera's address, and the camera shown.
        MainApplication.getInstance().connectType = 1;
        broadcast(new Intent("com.lanvaria_language_change"));
        assertEquals("127.0.0.1(Front)", ((TextView) live.view(R.id.video_gps_mode)).getText().toString());

        // Hold gives the one-shot controls back.
        TextView stop = live.view(R.id.video_stop);
        stop.setSelected(true);
        broadcast(new Intent("com.lanvaria_hold"));
        LiveView.idle(100);
        assertFalse(stop.isSelected());

        // take_photo without its countdown takes the photo at once.
        broadcast(new Intent("com.lanvaria_take_photo").putExtra("com.lanvaria_count_video", false));
        live.awaitReceived("APP_TAKE_PHOTO", 1);
    }

    @Test
    public void takeVideoBroadcastsStartAndStopRecordingAsTheirStopValueSays() throws Exception {
        ShadowStatFs.registerStats(StoragePaths.recordDir, 1024 * 256, 1024 * 256, 1024 * 256);
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows("tcp://"));

        // 1 starts a recording, and only while none runs.
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 1));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        LiveView.idle(600);
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 1));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());

        // 2 stops it.
        LiveView.idle(600);
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 2));
        LiveView.idle(600);
        assertFalse(LocalRecording.INSTANCE.isRecording());

        // 0 counts 3 s down, then time_finish_video toggles the recording.
        LiveView.idle(600);
        broadcast(new Intent("com.lanvaria_take_video"));
        LiveView.idle(2000);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        LiveView.idle(1700);
        assertTrue(LocalRecording.INSTANCE.isRecording());
    }

    @Test
    public void icatchLiveViewHearsTheVideoBroadcasts() throws Exception {
        ShadowStatFs.registerStats(StoragePaths.recordDir, 1024 * 256, 1024 * 256, 1024 * 256);
        live = LiveView.startIcatch();
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() != null);

        // 1 starts a recording only while none runs, 2 stops one only while it runs.
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 2));
        LiveView.idle(600);
        assertFalse(LocalRecording.INSTANCE.isRecording());
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 1));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        LiveView.idle(600);
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 1));
        LiveView.idle(600);
        assertTrue(LocalRecording.INSTANCE.isRecording());
        LiveView.idle(600);
        broadcast(new Intent("com.lanvaria_take_video").putExtra("com.lanvaria_stop_video", 2));
        LiveView.idle(600);
        assertFalse(LocalRecording.INSTANCE.isRecording());
    }
}
