/*
 * Stand-in for the JieLi WiFi camera itself (the device, not SDK code). It lives in this process
 * and the JieLi SDK stand-ins reach it by the address it was started at. It answers each command
 * with a reply of the same topic and status "0"; FILE_LIST also carries the files of its folder
 * (its card) as JSON, and MULTI_COVER_FIGURE / THUMBNAILS queue the pictures that the thumbnail
 * channel then serves, each one the camera's small JPEG. A command that sets a state (intercom,
 * screen push, recording: RT_TALK_CTL, NET_SCR, VIDEO_CTRL) is answered with the state now set as
 * its status, a closed stream or a saved loop file with status "1" (done), and an opened stream
 * with the stream it sends: format, w, h and fps as asked; DEVICE_INFO with the description a test
 * set (none of the optional capabilities by default). The commands it received and the
 * phone's intercom voice are kept, in the order they came, for a test to read, and so is the last
 * firmware file it was sent (FW_UPGRADE with the file's path; status "1" when it cannot be read). A test drives it:
 * start, stop, and push video or audio frames to the realtime streams joined to it.
 */
package com.jieli.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCamera {
    private static final Map<String, StandInCamera> CAMERAS = new ConcurrentHashMap<>();
    private final String address;
    private final File folder;
    private final byte[] jpeg;
    private final int width = 64, height = 48;
    private final List<OnRealTimeListener> streams = new CopyOnWriteArrayList<>();
    private final List<PictureInfo> thumbnails = new ArrayList<>();
    private final ByteArrayOutputStream talk = new ByteArrayOutputStream();
    private byte[] firmware;
    private final List<CmdInfo> received = new CopyOnWriteArrayList<>();
    private volatile boolean recording;
    private volatile Map<String, String> description = new LinkedHashMap<>();

    private StandInCamera(String address, File folder) {
        this.address = address;
        this.folder = folder;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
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

    /** The camera that a stream bound by port alone receives from: any one that runs, or null. */
    public static StandInCamera running() {
        for (StandInCamera camera : CAMERAS.values()) return camera;
        return null;
    }

    public void stop() {
        CAMERAS.remove(address, this);
        streams.clear();
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public CmdInfo answer(CmdInfo cmd) {
        received.add(cmd);
        Map<String, String> in = cmd.getParams();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", "0");
        switch (cmd.getTopic()) {
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                for (String key : new String[]{"format", "w", "h", "fps"}) {
                    if (in.containsKey(key)) params.put(key, in.get(key));
                }
                break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
            case "VIDEO_CYC_SAVEFILE":
                params.put("status", "1");
                break;
            case "VIDEO_CTRL":
                if (in.containsKey("status")) recording = "1".equals(in.get("status"));
                params.put("status", recording ? "1" : "0");
                break;
            case "RT_TALK_CTL":
            case "NET_SCR":
                if (in.containsKey("status")) params.put("status", in.get("status"));
                break;
            case "FILE_LIST":
                params.put("list", listFiles());
                break;
            case "DEVICE_INFO":
                params.putAll(description);
                break;
            case "MULTI_COVER_FIGURE":
                for (int i = 0; in.containsKey("path_" + i); i++) queueThumbnail(in.get("path_" + i));
                break;
            case "THUMBNAILS":
                for (int i = 0; i < Integer.parseInt(in.get("num")); i++) queueThumbnail(in.get("path"));
                break;
            case "FW_UPGRADE":
                try {
                    receiveFirmware(java.nio.file.Files.readAllBytes(new File(in.get("path")).toPath()));
                } catch (java.io.IOException e) {
                    params.put("status", "1");
                }
                break;
            default:
                break;
        }
        return new CmdInfo(cmd.getTopic(), params);
    }

    private synchronized void receiveFirmware(byte[] data) {
        firmware = data;
    }

    /** Sets what DEVICE_INFO answers of the camera (by default none of the optional capabilities). */
    public void setDescription(Map<String, String> description) {
        this.description = new LinkedHashMap<>(description);
    }

    /** The firmware file received last (FW_UPGRADE, with the file), or null. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** The commands received so far, oldest first. */
    public List<CmdInfo> getReceived() {
        return new ArrayList<>(received);
    }

    /** The topics of the commands received so far, oldest first. */
    public List<String> getReceivedTopics() {
        List<String> topics = new ArrayList<>();
        for (CmdInfo cmd : received) topics.add(cmd.getTopic());
        return topics;
    }

    public synchronized List<PictureInfo> takeThumbnails() {
        List<PictureInfo> list = new ArrayList<>(thumbnails);
        thumbnails.clear();
        return list;
    }

    public void connect(OnRealTimeListener stream) {
        streams.add(stream);
    }

    public void disconnect(OnRealTimeListener stream) {
        streams.remove(stream);
    }

    public void sendVideo(byte[] frame) {
        for (OnRealTimeListener s : streams) s.onVideo(0, 0, frame, System.currentTimeMillis(), 0);
    }

    public void sendAudio(byte[] pcm) {
        for (OnRealTimeListener s : streams) s.onAudio(1, 0, pcm, System.currentTimeMillis(), 0);
    }

    /** Receives a piece of the phone's intercom voice. */
    public synchronized void receiveTalk(byte[] voice) {
        talk.write(voice, 0, voice.length);
    }

    /** All intercom voice received so far. */
    public synchronized byte[] getTalkAudio() {
        return talk.toByteArray();
    }

    private synchronized void queueThumbnail(String path) {
        thumbnails.add(new PictureInfo(path, width, height));
    }

    private String listFiles() {
        File[] files = folder == null ? null : folder.listFiles();
        JSONArray list = new JSONArray();
        if (files == null) return list.toString();
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.US);
                list.put(new JSONObject().put("name", f.getName()).put("path", f.getAbsolutePath())
                        .put("video", name.endsWith(".mov") || name.endsWith(".mp4") || name.endsWith(".avi"))
                        .put("createTime", format.format(new Date(f.lastModified()))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }
}
