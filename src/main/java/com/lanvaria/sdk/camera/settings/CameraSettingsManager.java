package com.lanvaria.sdk.camera.settings;

import com.lanvaria.sdk.camera.control.CameraSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's recording and photo sizes, each a property whose values the camera lists: video
 * size (property 55045) and image size (property 20483). A value is shown by its name when the
 * size list has one for it.
 */
public class CameraSettingsManager {
    public static final int PROP_VIDEO_SIZE = 55045, PROP_IMAGE_SIZE = 20483;
    private static final String[] VIDEO_SIZES = {"1280x720 30fps", "1920x1080 30fps", "2560x1440 30fps", "3840x2160 30fps"};
    private static final String[] IMAGE_SIZES = {"1M", "2M", "5M", "8M", "12M"};

    /** One size setting: its names and values (same order), the one in force, and the choice of another. */
    public class Settings {
        private final int id;
        private final String[] sizes;

        Settings(int id, String[] sizes) {
            this.id = id;
            this.sizes = sizes;
        }

        /** The names of the values the camera takes, or null when it has no such setting. */
        public String[] getOptionNames() {
            if (!session.isPropertySupported(id)) {
                return null;
            }
            List<Integer> values = session.getSupportedPropertyValues(id);
            String[] names = new String[values.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = nameOf(values.get(i));
            }
            return names;
        }

        public List<String> getOptionValues() {
            List<String> values = new ArrayList<>();
            for (int value : session.getSupportedPropertyValues(id)) {
                values.add(String.valueOf(value));
            }
            return values;
        }

        public String getCurrentOption() {
            return nameOf(session.getProperty(id));
        }

        /** Asks the camera for this value; true when it then holds it. */
        public boolean selectOption(String value) {
            int v = Integer.parseInt(value);
            session.setProperty(id, v);
            return session.getProperty(id) == v;
        }

        private String nameOf(int value) {
            return value >= 0 && value < sizes.length ? sizes[value] : String.valueOf(value);
        }
    }

    private final CameraSession session;

    public CameraSettingsManager(CameraSession session) {
        this.session = session;
    }

    public Settings getVideoSettings() {
        return new Settings(PROP_VIDEO_SIZE, VIDEO_SIZES);
    }

    public Settings getImageSettings() {
        return new Settings(PROP_IMAGE_SIZE, IMAGE_SIZES);
    }
}
