package com.lanvaria.sdk.camera.control;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;

import java.util.List;

/**
 * The camera's properties (by id) and what they tell: its card and free space, its stream, its
 * zoom, its image settings.
 */
public class CameraSession implements PropertyControl {
    /**
     * Property ids: the zoom ratio (and its maximum), the capture delay, contrast (which the
     * screen sets as its ISO, -2 to 2), the preview cache time, the camera that streams (0 front, 1 rear).
     */
    public static final int PROP_ZOOM_RATIO = 55280, PROP_MAX_ZOOM_RATIO = 55281, PROP_CAPTURE_DELAY = 20498;
    public static final int PROP_CONTRAST = 20496, PROP_PREVIEW_CACHE = 55282, PROP_CAMERA = 55283;

    private final ICatchCameraSession session;

    public CameraSession(ICatchCameraSession session) {
        this.session = session;
    }

    public boolean isSessionOpen() {
        return session.isConnected();
    }

    public boolean isPropertySupported(int id) {
        return session.isPropertySupported(id);
    }

    @Override
    public int getProperty(int id) {
        return session.getPropertyValue(id);
    }

    @Override
    public void setProperty(int id, int value) {
        session.setPropertyValue(id, value);
    }

    public List<Integer> getSupportedPropertyValues(int id) {
        return session.getSupportedPropertyValues(id);
    }

    @Override
    public boolean isSdCardPresent() {
        return session.isSdCardExist();
    }

    public long getFreeSpace() {
        return session.getFreeSpaceInImages();
    }

    public int getCaptureDelay() {
        return getProperty(PROP_CAPTURE_DELAY);
    }

    public int getContrast() {
        return getProperty(PROP_CONTRAST);
    }

    public void setIso(int iso) {
        setProperty(PROP_CONTRAST, iso);
    }

    public int getMaxZoomRatio() {
        return getProperty(PROP_MAX_ZOOM_RATIO);
    }

    public void setZoomRatio(int ratio) {
        setProperty(PROP_ZOOM_RATIO, ratio);
    }

    /** Milliseconds of preview the phone keeps before it shows a frame; 0 when the camera does not say. */
    public int getPreviewCacheTime() {
        return isPropertySupported(PROP_PREVIEW_CACHE) ? getProperty(PROP_PREVIEW_CACHE) : 0;
    }

    public boolean isSupportPreview() {
        return session.isStreamingSupported();
    }

    public String getStreamUrl() {
        return session.getStreamUrl();
    }

    public ICatchVideoFormat getCurrentVideoFormat() {
        return session.getVideoFormat();
    }
}
