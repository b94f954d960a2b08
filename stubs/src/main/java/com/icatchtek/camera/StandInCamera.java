/*
 * Stand-in for the iCatch WiFi camera itself (the device, not SDK code). It lives in this process
 * and the iCatch SDK stand-in reaches it by the address it was started at. It keeps its properties
 * (any id a test or the app sets is supported, taking 0 and 1 unless a test gives it other
 * values), its card (the files of a folder, an empty card
 * without one; a test can take the card out), whether it records, the description of itself that a
 * test sets (none of the optional capabilities by default), and its preview: once started,
 * each frame a test sends, a small JPEG, goes to the preview's listener. A test drives it: start,
 * stop, send frames, send events, make it slow to answer a recording start or stop.
 */
package com.icatchtek.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCamera {
    private static final Map<String, StandInCamera> CAMERAS = new ConcurrentHashMap<>();
    private final String address;
    private final File folder;
    private final byte[] jpeg;
    private final Map<Integer, Integer> properties = new HashMap<>();
    private final Map<Integer, List<Integer>> values = new HashMap<>();
    private final Map<Integer, List<ICatchCameraSession.EventListener>> listeners = new ConcurrentHashMap<>();
    private volatile boolean running = true, recording, card = true;
    private volatile int previewMode;
    private volatile ICatchCameraSession.FrameListener preview;
    private volatile ICatchStreamParam previewParam;
    private final List<String> firmware = new CopyOnWriteArrayList<>();
    private volatile String firmwareVersion = "1.0.0 standin";
    private volatile Map<String, String> description = new HashMap<>();
    private volatile long recordDelay;

    private StandInCamera(String address, File folder) {
        this.address = address;
        this.folder = folder;
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        jpeg = out.toByteArray();
    }

    /** Starts a camera answering at the address, with the files of the folder on its card. */
    public static StandInCamera start(String address, File folder) {
        StandInCamera camera = new StandInCamera(address, folder);
        CAMERAS.put(address, camera);
        return camera;
    }

    public static StandInCamera at(String address) {
        return address == null ? null : CAMERAS.get(address);
    }

    public void stop() {
        running = false;
        CAMERAS.remove(address, this);
        stopPreview();
    }

    public boolean isRunning() {
        return running;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public synchronized boolean isPropertySupported(int id) {
        return properties.containsKey(id);
    }

    public synchronized int getProperty(int id) {
        Integer value = properties.get(id);
        return value == null ? -1 : value;
    }

    public synchronized boolean setProperty(int id, int value) {
        properties.put(id, value);
        return true;
    }

    /** The values a property takes: 0 and 1, unless a test set others. */
    public synchronized List<Integer> getSupportedValues(int id) {
        if (!isPropertySupported(id)) {
            return new ArrayList<>();
        }
        return values.containsKey(id) ? new ArrayList<>(values.get(id)) : Arrays.asList(0, 1);
    }

    /** Sets the values a property takes and the one it holds. */
    public synchronized void setProperty(int id, int value, List<Integer> supported) {
        values.put(id, new ArrayList<>(supported));
        properties.put(id, value);
    }

    public void setCard(boolean present) {
        card = present;
    }

    public boolean hasCard() {
        return card;
    }

    public long getFreeSpace() {
        if (!hasCard()) {
            return 0;
        }
        return folder != null ? folder.getUsableSpace() : 1L << 30;
    }

    public boolean setRecording(boolean on) {
        if (!hasCard()) {
            return false;
        }
        try {
            Thread.sleep(recordDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recording = on;
        return true;
    }

    /** The camera answers a recording start or stop this long after it is asked, as over a slow WiFi. */
    public void setRecordDelay(long millis) {
        recordDelay = millis;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean setPreviewMode(int mode) {
        previewMode = mode;
        return true;
    }

    public int getPreviewMode() {
        return previewMode;
    }

    /** The preview's format as a stream address: codec?W=width&H=height&BR=bit rate&FPS=rate. */
    public String getStreamUrl() {
        return "MJPG?W=64&H=48&BR=500000&FPS=30";
    }

    public ICatchVideoFormat getVideoFormat() {
        ICatchStreamParam param = previewParam;
        return param == null ? null : new ICatchVideoFormat(param.getCodec(), 64, 48, param.getFrameRate());
    }

    public boolean startPreview(ICatchStreamParam param, ICatchCameraSession.FrameListener listener) {
        previewParam = param;
        preview = listener;
        return true;
    }

    public void stopPreview() {
        preview = null;
        previewParam = null;
    }

    public boolean isPreviewing() {
        return preview != null;
    }

    /** Sends one frame of the camera's JPEG to the preview, if one runs. */
    public void sendFrame() {
        sendFrame(jpeg);
    }

    /** Sends this JPEG as the preview's next frame, if a preview runs. */
    public void sendFrame(byte[] frame) {
        ICatchCameraSession.FrameListener listener = preview;
        if (listener != null) {
            listener.onFrame(frame);
        }
    }

    public List<ICatchFile> listFiles() {
        List<ICatchFile> list = new ArrayList<>();
        File[] files = hasCard() && folder != null ? folder.listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) list.add(new ICatchFile(f.getName(), f.length()));
        }
        return list;
    }

    public boolean copyFile(ICatchFile file, String path) {
        try {
            Files.copy(new File(folder, file.getFileName()).toPath(), new File(path).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void addEventListener(int eventId, ICatchCameraSession.EventListener listener) {
        listeners.computeIfAbsent(eventId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeEventListener(int eventId, ICatchCameraSession.EventListener listener) {
        List<ICatchCameraSession.EventListener> list = listeners.get(eventId);
        if (list != null) list.remove(listener);
    }

    /** Sends an event to the listeners registered for its id. */
    public void sendEvent(int eventId, Object arg) {
        List<ICatchCameraSession.EventListener> list = listeners.get(eventId);
        if (list != null) {
            for (ICatchCameraSession.EventListener l : list) l.onEvent(eventId, arg);
        }
    }

    /** What the camera says of itself (none of the optional capabilities unless a test sets them). */
    public Map<String, String> getDescription() {
        return new HashMap<>(description);
    }

    public void setDescription(Map<String, String> description) {
        this.description = new HashMap<>(description);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Sets the firmware version the camera reports ("1.0.0 standin" at first). */
    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public boolean receiveFirmware(String path) {
        firmware.add(path);
        return new File(path).isFile();
    }

    /** The firmware files received so far, by the phone's path. */
    public List<String> getFirmware() {
        return new ArrayList<>(firmware);
    }
}
