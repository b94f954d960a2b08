package com.lanvaria.core.callback;

/**
 * Where a flight protocol reports what it parsed from the drone. GpsProtocol, GpsProtocol2 and
 * HyProtocolHandler name the same event differently; each other name forwards to the one
 * HyProtocolHandler uses, so an implementer handles every event once.
 */
public interface CommChannel {

    /** A toast text (a string resource id). */
    void showMessage(int resId);

    /** The status views should be redrawn (always 0). */
    void refreshStatus(int what);

    /** New telemetry is in the protocol's FlightData. */
    void onDataUpdated();

    /** 0 locked, 1 unlocked, 2 flying. */
    void onArmedChanged(int state);

    void onTakeoffChanged(int state);

    void onLandStateChanged(int state);

    /** 1 return home, 2 follow, 3 surround, 4 waypoints (GpsProtocol also 6 takeoff, 7 landing). */
    void onFlyModeChanged(int mode);

    /** Position hold: 1 GPS, 2 optical flow / indoor, 0 none (-1 on a version report). */
    void onModeChanged(int mode);

    void onGpsFineChanged(boolean fine);

    /** 0 normal, 2 first low-battery level, 3 second level. */
    void onLowBattery(int level);

    /** state 1 running, 0 done, 2 failed; step 1 horizontal (XY), 2 vertical (Z), 3 all. */
    void onCompassCalib(int state, int step, int extra);

    /** 1 running, 0 done, 2 failed. */
    void onAccCalib(int state);

    void setGyroCalib(int state);

    /** 1 a mission started or was cancelled, 2 it finished. */
    void onMissionState(int state);

    void onWaypointReached(int nextIndex);

    void onLimitsReceived(int maxHeight, int maxDistance, int extra);

    void onGoHomeStatusChanged(int status);

    void onEventFlag();

    void onRcSignalChanged(int present);

    void onRcSignalChanged(int roll, int pitch, int yaw);

    void onRecordCommand(boolean continuous, boolean start);

    void onCommandSuccess();

    void onCommandResult(boolean done, boolean success);

    void onWarningChanged(int state);

    void onLowBatteryChanged(int state);

    void onRcErrorChanged(int error);

    void onHeadlessModeChanged(boolean headless);

    // The same events under GpsProtocol's names.

    default void onAckReceived() {
        onCommandSuccess();
    }

    default void setControlFlags(boolean done, boolean success) {
        onCommandResult(done, success);
    }

    default void setGoHomeState(int state) {
        onArmedChanged(state);
    }

    default void setTakeoffState(int state) {
        onTakeoffChanged(state);
    }

    default void setLandingState(int state) {
        onLandStateChanged(state);
    }

    default void setFlyMode(int mode) {
        onFlyModeChanged(mode);
    }

    default void setFlyModeType(int mode) {
        onModeChanged(mode);
    }

    default void setGpsFixed(boolean fine) {
        onGpsFineChanged(fine);
    }

    default void setBatteryState(int level) {
        onLowBattery(level);
    }

    default void setCompassCalib(int state, int step, int extra) {
        onCompassCalib(state, step, extra);
    }

    default void setCalibState(int state) {
        onAccCalib(state);
    }

    default void setDeviceState(int state) {
        onMissionState(state);
    }

    // The same events under GpsProtocol2's names.

    default void onFlightDataUpdated() {
        onDataUpdated();
    }

    default void onFlowStateChanged(int mode) {
        onFlyModeChanged(mode);
    }

    default void onGpsModeChanged(int mode) {
        onModeChanged(mode);
    }

    default void onGpsFixChanged(boolean fine) {
        onGpsFineChanged(fine);
    }

    default void onCompassCalibrationChanged(int state, int step, int extra) {
        onCompassCalib(state, step, extra);
    }

    default void onAccelCalibrationChanged(int state) {
        onAccCalib(state);
    }
}
