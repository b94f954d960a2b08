package com.lanvaria.gpskai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jieli.camera.StandInCamera;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.fragment.VideoIcatchFragment;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.sdk.camera.device.CameraManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The flight tests' drone: a DatagramSocket on loopback (127.0.0.2) that the app's flight link sends
 * to, with the stand-in camera running so the live view counts as connected.
 */
public final class LoopbackDrone implements AutoCloseable {
    public final MainActivity activity;
    public final VideoFragment screen;
    /** The iCatch camera's live view, when the drone was started with the iCatch camera (then screen is null). */
    public final VideoIcatchFragment icatchScreen;
    private final DatagramSocket socket;
    private final StandInCamera camera;
    private final com.icatchtek.camera.StandInCamera icatch;
    private SocketAddress app;

    /** Starts the camera, the drone and the app, and answers the app's first frame with firstReply. */
    public LoopbackDrone(File cameraFolder, byte[] firstReply) throws Exception {
        this(cameraFolder, firstReply, false);
    }

    /** As above; with icatch, the iCatch stand-in camera runs, and the app drives it once chosen in the list. */
    public LoopbackDrone(File cameraFolder, byte[] firstReply, boolean icatch) throws Exception {
        this(cameraFolder, firstReply, icatch, Map.of());
    }

    /** As above, with the camera describing itself so (its capabilities, see MainApplication.setDeviceDescription). */
    public LoopbackDrone(File cameraFolder, byte[] firstReply, boolean icatch, Map<String, String> description) throws Exception {
        // the screen drops a click that follows the last one too soon, also the last of an earlier test
        Field clicked = AppUtil.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
        camera = icatch ? null : CameraTests.startCamera(cameraFolder);
        this.icatch = icatch ? CameraTests.startIcatchCamera(cameraFolder) : null;
        if (icatch) this.icatch.setDescription(description);
        else camera.setDescription(description);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        socket.setSoTimeout(3000);
        activity = AppStartTest.launch(socket.getLocalPort());
        AppStartTest.openCamera(activity);
        screen = (VideoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoFragment.class.getSimpleName());
        icatchScreen = (VideoIcatchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoIcatchFragment.class.getSimpleName());
        DatagramPacket first = new DatagramPacket(new byte[512], 512);
        socket.receive(first);
        app = first.getSocketAddress();
        socket.setSoTimeout(50);
        if (firstReply != null) {
            BaseProtocol before = activity.flightProtocol;
            send(firstReply);
            CameraTests.waitFor(() -> activity.flightProtocol != before);
        }
    }

    /** The camera sends a frame of its live stream. */
    public void cameraFrame() {
        if (camera != null) camera.sendVideo(camera.getJpeg());
        else icatch.sendFrame();
    }

    /** Sends a datagram to the app, as the drone's reply. */
    public void send(byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, app));
    }

    /** Runs the app's main looper for this long (its clock, its send ticks and its delayed messages). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a view as a finger does, a while after the last click (the screen drops quick repeats). */
    public static void click(View view) {
        idle(400);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first datagram that matches, of those the drone receives from now on while the app's
     * send ticks run (what queued up before is dropped); fails after 150 ticks.
     */
    public byte[] await(Predicate<byte[]> wanted) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.setSoTimeout(1);
        try {
            while (true) socket.receive(packet);
        } catch (SocketTimeoutException drained) {
            // the client sends every 40 ms of real time; a busy machine may take longer, and the
            // looper's clock (and its timed messages) must not run ahead meanwhile
            socket.setSoTimeout(500);
        }
        byte[] last = null;
        for (int tick = 0; tick < 150; tick++) {
            // first a tick already due, if any: its frame is read before the next one replaces it
            if (tick == 0) shadowOf(Looper.getMainLooper()).idle();
            else idle(MainActivity.SEND_INTERVAL);
            // the frame of this tick goes out every 40 ms: two of them are surely this tick's
            for (int read = 0; read < 3; read++) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException none) {
                    break;
                }
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (wanted.test(data)) {
                    return data;
                }
                last = data;
            }
        }
        assertTrue("the drone did not receive the frame; the last was " + Arrays.toString(last), false);
        return null;
    }

    /** A view of the settings page (0..2) on the live view, once the settings panel shows that page. */
    public View setting(int page, int id) {
        if (view().findViewById(R.id.view_setting_view).getVisibility() != View.VISIBLE) {
            click(view().findViewById(R.id.video_setting));
        }
        ViewPager pager = view().findViewById(R.id.viewpager_setting);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        View view = view().findViewById(id);
        assertTrue("no such view on page " + page, view != null);
        return view;
    }

    /** Taps an outer item (0..7) of the live view's round menu, opening the menu first. */
    public void tapMenu(int index) {
        tapMenu(index, 8, 0.75f);
    }

    /** Taps an inner item (0..3, the actions 100..103) of the live view's round menu, opening the menu first. */
    public void tapInnerMenu(int index) {
        tapMenu(index, 4, 0.35f);
    }

    /** Taps the item of a ring of count items at this share of the menu's radius, clockwise from the top. */
    private void tapMenu(int index, int count, float share) {
        View menu = view().findViewById(R.id.circle_image_view);
        if (menu.getVisibility() != View.VISIBLE) {
            click(view().findViewById(R.id.video_menu));
        }
        idle(600);
        double angle = -Math.PI / 2 + 2 * Math.PI * index / count;
        float ring = Math.min(menu.getWidth(), menu.getHeight()) / 2f * share;
        float x = menu.getWidth() / 2f + (float) (ring * Math.cos(angle));
        float y = menu.getHeight() / 2f + (float) (ring * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A HyProtocolHandler reply: 58, command, payload length, payload, XOR from the command on. */
    public static byte[] hy(int cmd, int... payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = 0x58;
        out[1] = (byte) cmd;
        out[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            out[3 + i] = (byte) payload[i];
        }
        for (int i = 1; i < out.length - 1; i++) {
            out[out.length - 1] ^= out[i];
        }
        return out;
    }

    /** Bytes from hex text, e.g. "46 48 3E". */
    public static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** Whether data holds the bytes of part starting at some index. */
    public static boolean contains(byte[] data, byte... part) {
        return indexOf(data, part) >= 0;
    }

    public static int indexOf(byte[] data, byte... part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean same = true;
            for (int j = 0; j < part.length && same; j++) {
                same = data[i + j] == part[j];
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    /** The live view's views, of the screen the drone was started with. */
    public View view() {
        return screen != null ? screen.getView() : icatchScreen.getView();
    }

    @Override
    public void close() {
        ControlClient.getInstance().release();
        socket.close();
        if (camera != null) camera.stop();
        if (icatch != null) {
            this.icatch.stop();
            CameraManager.getInstance().setCurrentDevice(null);
        }
    }
}
