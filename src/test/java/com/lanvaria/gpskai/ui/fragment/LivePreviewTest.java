package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.widget.media.GlTextureRenderer;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaController;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.sdk.camera.control.CameraSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

/**
 * The live preview on tab_device: the camera's realtime stream asked for with OPEN_RT_STREAM and
 * shown in the video view through the player; the play button; the stream error dialog; and the
 * UDP preview of cameras at the stream address; the iCatch camera's preview, started on resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LivePreviewTest {
    private LiveView live;

    @After
    public void tearDown() {
        // Null when LiveView start failed, and then nothing needs closing.
        if (live != null) live.close();
    }

    /** The relay the player reads the camera's stream from. */
    private static String relay() {
        // LiveView.launch saves a free port as the relay port, so the address differs per run;
        // shows() only compares the HUD source's prefix with it.
        return "tcp://127.0.0.1:" + MainApplication.getInstance().getRelayPort();
    }

    @Test
    public void startOpensTheCameraStreamAndShowsItsFrames() throws Exception {
        // The description gives front_fps 25, which must come back as the fps of the front
        // camera's OPEN_RT_STREAM request.
        live = LiveView.start(Map.of("front_fps", "25", "rear_fps", "10"));
        live.awaitReceived("OPEN_RT_STREAM", 1);
        // orElse(null) lets the assertNotNull below fail with a message instead of throwing
        // NoSuchElementException.
        CmdInfo open = live.camera.getReceived().stream()
                .filter(c -> c.getTopic().equals("OPEN_RT_STREAM")).findFirst().orElse(null);
        assertNotNull("no OPEN_RT_STREAM", open);
        // The front camera's stream, at its size level (VGA at first) and frame rate.
        assertEquals("640", open.getParams().get("w"));
        assertEquals("480", open.getParams().get("h"));
        assertEquals("25", open.getParams().get("fps"));

        // Frames go out until the HUD shows 64x48 frames whose source starts with the relay
        // address.
        live.sendFramesUntil(() -> live.shows(relay()));
        // Another 200 ms of the looper's clock lets the loading and play overlays be hidden before
        // they are checked.
        LiveView.idle(200);
        assertEquals(View.GONE, live.view(R.id.rts_loading).getVisibility());
        assertEquals(View.GONE, live.view(R.id.rts_play).getVisibility());
    }

    @Test
    public void backArrowClosesTheStreamAndReturnsToTheDeviceList() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows(relay()));
        // Taken before the tap, because afterwards the container holds DeviceListFragment and
        // view() would no longer find the video view.
        IjkVideoView video = live.videoView();
        live.tap(live.view(R.id.video_back));
        assertTrue(live.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DeviceListFragment);
        live.awaitReceived("CLOSE_RT_STREAM", 1);
        // Leaving the screen drops the view's renderer as well as closing the stream.
        assertEquals(null, video.getVideoTextureRenderer());
    }

    @Test
    public void playButtonClosesTheStreamAndOpensItAgain() throws Exception {
        live = LiveView.start();
        live.sendFramesUntil(() -> live.shows(relay()));

        // The first tap, while the stream plays, closes it and brings back the play button.
        live.tap(live.view(R.id.rts_play));
        live.awaitReceived("CLOSE_RT_STREAM", 1);
        assertEquals(View.VISIBLE, live.view(R.id.rts_play).getVisibility());
        assertEquals(null, live.videoView().getVideoTextureRenderer());

        // The second tap sends a second OPEN_RT_STREAM, the first having come from the start, and
        // playing resumes through MediaController.
        live.tap(live.view(R.id.rts_play));
        live.awaitReceived("OPEN_RT_STREAM", 2);
        live.sendFramesUntil(() -> live.videoView().getVideoTextureRenderer() instanceof MediaController);
    }

    @Test
    public void streamThatCannotPlayShowsTheErrorDialog() throws Exception {
        // An RTSP camera whose address has no RTSP server: the player cannot connect.
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "rtsp_state", true);
        // Set before start so the screen treats the camera as RTSP when it opens the stream.
        live = LiveView.start();
        // dialog() returns null until a dialog fragment tagged "ViewDialog" is actually showing,
        // so this waits for it to appear.
        CameraTests.waitFor(() -> live.dialog("ViewDialog") != null);
        AlertDialog dialog = (AlertDialog) live.dialog("ViewDialog").getDialog();
        assertEquals(live.activity.getString(R.string.fail_to_play),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void icatchCameraIsOpenedOnResumeAndItsPreviewShown() throws Exception {
        live = LiveView.startIcatch();
        // Frames handed to the view directly show "frames handed in" as the HUD source rather than
        // a stream address.
        live.sendFramesUntil(() -> live.shows("frames handed in"));
        assertEquals(View.VISIBLE, live.view(R.id.video_view).getVisibility());
    }

    @Test
    public void icatchCameraSwitchRestartsTheCamerasStreamForTheOtherCamera() throws Exception {
        com.icatchtek.camera.StandInCamera camera = CameraTests.startIcatchCamera(null);
        // With rear_camera "1" in the description, the switch moves the camera index to 1.
        camera.setDescription(Map.of("rear_camera", "1"));
        live = LiveView.startIcatch(camera);
        // The camera drops its stream: only the switch's restart of the stream brings it back.
        live.icatch.stopPreview();
        live.tap(live.view(R.id.video_camera_switch));
        // The looper's 400 ms runs the switch's work, then the test waits in real time for the
        // restarted preview.
        LiveView.idle(400);
        CameraTests.waitFor(live.icatch::isPreviewing);
        // The chosen index is kept in the app's device settings as well as sent to the camera.
        assertEquals(1, MainApplication.getInstance().getDeviceSettings().getCameraIndex());
        // the camera was asked for the rear camera's stream
        assertEquals(1, camera.getProperty(CameraSession.PROP_CAMERA));
        live.sendFramesUntil(() -> live.shows("frames handed in"));
        // The switch has ended, so the next one goes back to the first camera.
        live.tap(live.view(R.id.video_camera_switch));
        LiveView.idle(400);
        assertEquals(0, MainApplication.getInstance().getDeviceSettings().getCameraIndex());
        CameraTests.waitFor(() -> camera.getProperty(CameraSession.PROP_CAMERA) == 0);
    }

    @Test
    public void cameraAtTheStreamAddressSendsItsPreviewOverUdp() throws Exception {
        int port;
        // Binding port 0 gets a free UDP port from the system; the socket is closed so the app can
        // bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // Saved before start so the preview listens on this port.
        MainApplication.getInstance().getPreferences().edit().putInt(MainApplication.KEY_STREAM_PORT, port).commit();
        // The shadowed WifiManager reports the gateway as loopback, the address this test's
        // packets come from.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, as Android stores it
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        live = LiveView.start();

        // A 64x48 JPEG, the size shows() expects in the HUD.
        byte[] jpeg = LiveView.jpeg(0xFF3070C0);
        // Four header bytes come before the JPEG; byte 3 is left 0.
        byte[] packet = new byte[jpeg.length + 4];
        packet[0] = 1; // frame number
        packet[1] = 1; // the frame's last packet
        packet[2] = 1; // packet number
        System.arraycopy(jpeg, 0, packet, 4, jpeg.length);
        try (DatagramSocket camera = new DatagramSocket()) {
            // The same one-packet frame is sent every 40 ms of the looper's clock until the HUD
            // reports frames handed in.
            LiveView.every40ms(() -> {
                try {
                    camera.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
                } catch (java.io.IOException e) {
                    // The Runnable cannot throw IOException, so a failed send fails the test as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }, () -> live.shows("frames handed in"));
        }
        // UDP frames are drawn by GlTextureRenderer, unlike the relay stream, which plays through
        // MediaController.
        assertTrue(live.videoView().getVideoTextureRenderer() instanceof GlTextureRenderer);
    }
}
