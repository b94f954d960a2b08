package com.lanvaria.sdk.camera.state;

import com.lanvaria.sdk.camera.control.CameraSession;
import com.lanvaria.sdk.camera.settings.CameraSettingsManager;

import java.util.List;

/**
 * The camera's image settings, each a property of the camera: white balance (20485, which the
 * screen also reads as its brightness), EV (55042, which it also writes as its exposure) and the
 * recording size (55045, by its name). An option lists the values the camera takes and the
 * current one.
 */
public class MediaState {
    public static final int PROP_WHITE_BALANCE = 20485, PROP_EV = 55042;

    /** One setting: the values it takes (as text) and the one in force. */
    public class Option {
        private final int id;

        Option(int id) {
            this.id = id;
        }

        /** Its values, or null when the camera does not have it. */
        public String[] getValues() {
            if (!session.isPropertySupported(id)) {
                return null;
            }
            List<Integer> values = session.getSupportedPropertyValues(id);
            String[] names = new String[values.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = String.valueOf(values.get(i));
            }
            return names;
        }

        public String getCurrentValue() {
            return String.valueOf(session.getProperty(id));
        }

        public void setValue(int value) {
            session.setProperty(id, value);
        }
    }

    private final CameraSession session;

    public MediaState(CameraSession session) {
        this.session = session;
    }

    public Option getBrightnessOption() {
        return new Option(PROP_WHITE_BALANCE);
    }

    public Option getEvOption() {
        return new Option(PROP_EV);
    }

    /** The recording size; its current value is the size's name. */
    public Option getNameOption() {
        return new Option(CameraSettingsManager.PROP_VIDEO_SIZE) {
            @Override
            public String getCurrentValue() {
                return new CameraSettingsManager(session).getVideoSettings().getCurrentOption();
            }
        };
    }

    public Option getWhiteBalance() {
        return new Option(PROP_WHITE_BALANCE);
    }

    public Option getExposure() {
        return new Option(PROP_EV);
    }
}
