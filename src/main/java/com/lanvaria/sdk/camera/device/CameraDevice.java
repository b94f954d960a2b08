package com.lanvaria.sdk.camera.device;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.lanvaria.core.camera.control.FileOperation;
import com.lanvaria.sdk.camera.control.CameraController;
import com.lanvaria.sdk.camera.control.CameraSession;
import com.lanvaria.sdk.camera.control.ConnectionController;
import com.lanvaria.sdk.camera.control.FileControl;
import com.lanvaria.sdk.camera.control.InfoControl;
import com.lanvaria.sdk.camera.control.PropertyControl;
import com.lanvaria.sdk.camera.control.RecordController;
import com.lanvaria.sdk.camera.control.SettingsController;
import com.lanvaria.sdk.camera.state.MediaState;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connected iCatch camera, as the app drives it: its properties, its files and its information,
 * the controls of its preview, recording and settings, and the events it sends (by event id).
 * Everything goes through the camera's SDK session.
 */
public class CameraDevice {

    /** Hears one of the camera's events; arg is the event's value or file, or null. */
    public interface EventListener {
        void onEvent(int eventId, Object arg);
    }

    /** Whether the preview stream runs, as the screen that starts it sets it. */
    public boolean isStreamOn;
    /** The time-lapse kind the screen last saw the camera in: 0 none, 1 video, 2 still. */
    public int timeLapseType;

    private final ICatchCameraSession session;
    private final CameraType cameraType;
    private final Map<Integer, List<EventListener>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, ICatchCameraSession.EventListener> relays = new ConcurrentHashMap<>();
    private CameraSession cameraSession;
    private ConnectionController connectionController;
    private CameraController cameraController;
    private RecordController recordController;
    private SettingsController settingsController;
    private MediaState mediaState;

    public CameraDevice(ICatchCameraSession session, CameraType cameraType) {
        this.session = session;
        this.cameraType = cameraType;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    /** Ends the session with the camera. */
    public void disconnect() {
        session.disconnect();
    }

    /** What the camera says of itself (see MainApplication.setDeviceDescription). */
    public Map<String, String> getDescription() {
        return session.getDescription();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /** Prepares the controls; called once the camera is connected, before they are used. */
    public synchronized void init() {
        if (cameraSession == null) {
            cameraSession = new CameraSession(session);
            connectionController = new ConnectionController(session);
            cameraController = new CameraController(session);
            recordController = new RecordController(session);
            settingsController = new SettingsController(session);
            mediaState = new MediaState(cameraSession);
        }
    }

    public PropertyControl getPropertyControl() {
        return getCameraSession();
    }

    public FileControl getFileControl() {
        return session::uploadFirmware;
    }

    public InfoControl getInfoControl() {
        return session::getFirmwareVersion;
    }

    public FileOperation getFileOperation() {
        return new FileOperation(session);
    }

    public CameraSession getCameraSession() {
        init();
        return cameraSession;
    }

    public ConnectionController getConnectionController() {
        init();
        return connectionController;
    }

    public CameraController getCameraController() {
        init();
        return cameraController;
    }

    public RecordController getRecordController() {
        init();
        return recordController;
    }

    public SettingsController getSettingsController() {
        init();
        return settingsController;
    }

    public MediaState getMediaState() {
        init();
        return mediaState;
    }

    public synchronized void addEventListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.computeIfAbsent(eventId, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        if (!relays.containsKey(eventId)) {
            ICatchCameraSession.EventListener relay = (id, arg) -> {
                for (EventListener l : list) {
                    l.onEvent(id, arg);
                }
            };
            relays.put(eventId, relay);
            session.addEventListener(eventId, relay);
        }
    }

    public synchronized void removeEventListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list != null) {
            list.remove(listener);
        }
    }
}
