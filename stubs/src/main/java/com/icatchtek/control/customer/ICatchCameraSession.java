/*
 * Stand-in for the iCatch SDK's camera session: connect(address) joins the in-process stand-in
 * camera started at that address (null when none runs there), and every call is passed to it:
 * properties, the card, movie recording, the preview stream (JPEG frames to a listener), the
 * camera's files, its events, its description of itself and its firmware.
 */
package com.icatchtek.control.customer;

import com.icatchtek.camera.StandInCamera;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

import java.util.List;
import java.util.Map;

public class ICatchCameraSession {
    /** Hears one of the camera's events; arg is the event's value or file, or null. */
    public interface EventListener {
        void onEvent(int eventId, Object arg);
    }

    /** Receives the preview's frames, each a JPEG picture. */
    public interface FrameListener {
        void onFrame(byte[] jpeg);
    }

    private final StandInCamera camera;
    private volatile boolean connected = true;

    private ICatchCameraSession(StandInCamera camera) {
        this.camera = camera;
    }

    public static ICatchCameraSession connect(String address) {
        StandInCamera camera = StandInCamera.at(address);
        return camera == null ? null : new ICatchCameraSession(camera);
    }

    public boolean isConnected() {
        return connected && camera.isRunning();
    }

    public void disconnect() {
        connected = false;
        camera.stopPreview();
    }

    public boolean isPropertySupported(int id) {
        return isConnected() && camera.isPropertySupported(id);
    }

    public int getPropertyValue(int id) {
        return isConnected() ? camera.getProperty(id) : -1;
    }

    public boolean setPropertyValue(int id, int value) {
        return isConnected() && camera.setProperty(id, value);
    }

    public List<Integer> getSupportedPropertyValues(int id) {
        return camera.getSupportedValues(id);
    }

    public String getStreamUrl() {
        return isConnected() ? camera.getStreamUrl() : null;
    }

    public ICatchVideoFormat getVideoFormat() {
        return isConnected() ? camera.getVideoFormat() : null;
    }

    public boolean isStreamingSupported() {
        return isConnected();
    }

    public boolean isSdCardExist() {
        return isConnected() && camera.hasCard();
    }

    public long getFreeSpaceInImages() {
        return isConnected() ? camera.getFreeSpace() : 0;
    }

    public boolean startMovieRecord() {
        return isConnected() && camera.setRecording(true);
    }

    public boolean stopMovieRecord() {
        return isConnected() && camera.setRecording(false);
    }

    public boolean isMovieRecording() {
        return isConnected() && camera.isRecording();
    }

    public boolean changePreviewMode(int mode) {
        return isConnected() && camera.setPreviewMode(mode);
    }

    public int getPreviewMode() {
        return camera.getPreviewMode();
    }

    public boolean startPreview(ICatchStreamParam param, FrameListener listener) {
        return isConnected() && camera.startPreview(param, listener);
    }

    public void stopPreview() {
        camera.stopPreview();
    }

    public List<ICatchFile> listFiles() {
        return camera.listFiles();
    }

    public boolean downloadFile(ICatchFile file, String path) {
        return isConnected() && camera.copyFile(file, path);
    }

    public void addEventListener(int eventId, EventListener listener) {
        camera.addEventListener(eventId, listener);
    }

    public void removeEventListener(int eventId, EventListener listener) {
        camera.removeEventListener(eventId, listener);
    }

    public Map<String, String> getDescription() {
        return camera.getDescription();
    }

    public String getFirmwareVersion() {
        return isConnected() ? camera.getFirmwareVersion() : null;
    }

    public boolean uploadFirmware(String path) {
        return isConnected() && camera.receiveFirmware(path);
    }
}
