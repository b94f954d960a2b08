package com.lanvaria.core.config;

import android.os.Handler;
import android.os.Looper;

import android.content.SharedPreferences;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.bean.DebugInfo;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.ui.MainApplication;

/**
 * What the three flight protocols share: the channel they report to, the FlightData and
 * DebugInfo they fill, the send state each one keeps here, and every hook any of them
 * overrides. A hook does nothing until the protocol of its family overrides it, so a job can
 * call the hooks of all three families.
 *
 * <p>The screens drive the drone through the jobs below (take-off, sticks, trims, missions,
 * follow me, ...). Each protocol implements a job with its own hooks, so the job sets the bit
 * or field that its frame builder sends on the next ticks. One-shot commands stay set until
 * {@link #resetCommands()}, which the screens call about a second later.
 */
public abstract class BaseProtocol {
    protected CommChannel listener;
    protected CommChannel channel;
    protected FlightData flightData = new FlightData();
    /** The flight log; GpsProtocol and GpsProtocol2 call it telemetry, HyProtocolHandler view. */
    protected DebugInfo telemetry = new DebugInfo();
    protected DebugInfo view = telemetry;
    protected Handler handler = new Handler(Looper.getMainLooper());

    // GpsProtocol
    protected boolean versionQueryPending, surroundPending, waypointPending, cmdPending, vectorPending,
            fullFrame, vectorSkipped;
    protected byte[] vectorBuffer, waypointBuffer, targetBuffer;
    protected byte stickChannel1, stickChannel2, stickChannel3, stickChannel4;

    // GpsProtocol2
    protected boolean extendedMode, resetPending, gotoPointReady, sendGotoPoint, heightReady, sendHeight,
            waypointsReady, sendWaypoints, trimFrameEnabled, extraFrameTurn, gotoFrameTurn;
    /** waypointData starts as initWaypoints(0) leaves it. */
    protected byte[] gotoPointFrame, heightData, waypointData = new byte[2];
    protected byte speedLevel, rollStick, pitchStick, yawStick, speedFlags, directionFlags, extraFlags,
            commandFlags, modeFlags;

    // HyProtocolHandler
    protected boolean started, waitingAck, hasWaypoint, hasSurround, buildSplit, hasPendingParam, surroundCmd,
            handshakePending, initDone, externalBattery;
    protected byte frame3, frame4, frame5, frame6, frame7, frame11, statusA, statusB, statusC, modeA, modeB;
    protected byte[] waypointBytes = new byte[16], paramBytes = new byte[12], surroundBytes = new byte[16];

    /** The centre of a stick or trim, 0..255. */
    protected static final int CENTRE = 128;

    /** GPS follow me is on; the screen flips it before {@link #sendFollow(boolean)}. */
    public boolean followMode;
    /**
     * Follow me as GpsProtocol and HyProtocolHandler send it: sendFollow copies followMode here,
     * and a cancel clears it.
     */
    protected boolean followActive;
    /**
     * The mission the drone flies: 0 none, 1 surround, 2 waypoints, 3 follow. The screen sets it
     * from the flight mode the drone reports.
     */
    public int missionMode;
    /** The speed level the screen chose (5, 7 or 10). */
    protected int speed;
    /** Stick channels 1..4 as the screen set them, 0..255: roll, pitch, throttle, yaw. */
    protected final int[] channels = new int[4];
    private LimitSettings limitSettings = new LimitSettings();

    /**
     * The flight limits the user chose, in metres, as the settings page saved them
     * ("gps_max_height", "gps_max_distance", "gps_max_rth"), and novice mode (the limitNewer
     * switch). No protocol sends the limits to the drone.
     */
    public static class LimitSettings {
        public int heightLimit, distanceLimit, rthHeight;
        public boolean limitNewer;

        LimitSettings() {
            if (MainApplication.getInstance() != null) {
                SharedPreferences saved = MainApplication.getInstance().getPreferences();
                heightLimit = saved.getInt("gps_max_height", 0);
                distanceLimit = saved.getInt("gps_max_distance", 0);
                rthHeight = saved.getInt("gps_max_rth", 0);
            }
        }
    }

    public BaseProtocol(CommChannel channel) {
        this.listener = channel;
        this.channel = channel;
    }

    public FlightData getFlightData() {
        return flightData;
    }

    public LimitSettings getLimitSettings() {
        return limitSettings;
    }

    /** The drone's state as the flight log's row (DebugInfo), as the last telemetry left it. */
    public DebugInfo getTelemetry() {
        return telemetry;
    }

    /**
     * Takes over what the screen set on the protocol used before the drone's first reply chose
     * this one: sticks, trims, speed, the limits and novice mode.
     */
    public void takeOver(BaseProtocol previous) {
        System.arraycopy(previous.channels, 0, channels, 0, channels.length);
        flightData.trimRoll = previous.flightData.trimRoll;
        flightData.trimPitch = previous.flightData.trimPitch;
        flightData.trimYaw = previous.flightData.trimYaw;
        limitSettings = previous.limitSettings;
        setSpeed(previous.speed);
        setNoviceMode(previous.isNoviceMode());
        applySticks();
    }

    // Sticks and trims

    public void setChannel1(int value) {
        channels[0] = value;
        applySticks();
    }

    public void setChannel2(int value) {
        channels[1] = value;
        applySticks();
    }

    public void setChannel3(int value) {
        channels[2] = value;
        applySticks();
    }

    public void setChannel4(int value) {
        channels[3] = value;
        applySticks();
    }

    /** The pitch stick, 0..255. */
    public int getChannel2() {
        return channels[1];
    }

    /** The throttle stick, 0..255. */
    public int getChannel3() {
        return channels[2];
    }

    /** The camera's exposure as the screen shows it: autoMode, automatic exposure. */
    public static class CameraParams {
        public boolean autoMode;
    }

    private final CameraParams cameraParams = new CameraParams();

    public CameraParams getCameraParams() {
        return cameraParams;
    }

    /** The roll trim, centre 128; kept as an offset from the centre in flightData.trimRoll. */
    public void setTrim1(int position) {
        flightData.trimRoll = position - CENTRE;
        applySticks();
    }

    /** The pitch trim, centre 128. */
    public void setTrim2(int position) {
        flightData.trimPitch = position - CENTRE;
        applySticks();
    }

    /** The yaw trim, centre 128. The throttle (channel 3) has no trim. */
    public void setTrim4(int position) {
        flightData.trimYaw = position - CENTRE;
        applySticks();
    }

    /** Writes the channels (and trims, where the protocol has no trim frame) into the stick bytes it sends. */
    protected abstract void applySticks();

    /** A channel moved by a trim offset, kept within 0..255. */
    protected byte trimmedChannel(int index, int trim) {
        return (byte) Math.max(0, Math.min(255, channels[index] + trim));
    }

    // One-shot commands, cleared by resetCommands

    public abstract void takeOff();

    public abstract void land();

    public abstract void emergencyStop();

    /**
     * Toggles headless mode. The screen keeps the new state in flightData.headlessMode (which
     * the drone's reports overwrite); every protocol sends the same toggle for on and off.
     */
    public abstract void setHeadless(boolean headless);

    /** Compass calibration. */
    public abstract void calibrate();

    /** Accelerometer (inertial) calibration. */
    public abstract void calibrateInertial();

    /** Gyro calibration; only GpsProtocol has the command. */
    public void calibrateGyro() {
    }

    /** Clears the one-shot commands (and Hy's mission end bits) about a second after they were set. */
    public abstract void resetCommands();

    /** Cancels the running mission (follow, surround, waypoints) and ends follow me. */
    public abstract void cancelAutoFlight();

    // Modes and settings

    /** Hold mode: 2 altitude hold, 4 GPS hold, 1 GPS. */
    public abstract void setFlyMode(byte mode);

    /** The gimbal pitch, 0..100 with 50 at rest. */
    public abstract void setGimbal(int pitch, int value);

    /** The speed level (5, 7 or 10); only GpsProtocol2 sends one. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** Obstacle avoidance; only HyProtocolHandler has the mode. */
    public void setObstacleAvoidance(boolean on) {
    }

    public void setNoviceMode(boolean on) {
        limitSettings.limitNewer = on;
    }

    public boolean isNoviceMode() {
        return limitSettings.limitNewer;
    }

    /** Visual tracking; only HyProtocolHandler has the mode. */
    public void setTracking(boolean on) {
    }

    // Follow me

    /** Sends followMode to the drone: on, follow starts with the next phone location; off, it stops. The argument is not used. */
    public abstract void sendFollow(boolean send);

    public abstract boolean isFollowActive();

    /** The phone's position in degrees × 1e7, every 200 ms while follow me is on. */
    public abstract void sendPhoneLocation(int lat, int lon, int height, int speed);

    /** The battery in percent (GpsProtocol's name). */
    protected void onBatteryValue(double percent) {
        updateBattery(percent);
    }

    /** The battery in percent. */
    protected void updateBattery(double percent) {
        flightData.batteryPercent = (byte) percent;
    }

    /** The battery voltage in tenths of a volt: 118 is 11.8 V. */
    protected void updateBatteryVoltage(double deciVolts) {
        flightData.batteryVoltage = deciVolts / 10.0;
    }

    // The outgoing frames of one send tick, and the parsers of a received datagram.

    public byte[] buildPacket() {
        return new byte[0];
    }

    public byte[] buildSendData() {
        return new byte[0];
    }

    public byte[] buildOutgoingPacket() {
        return new byte[0];
    }

    public void onPacketReceived(byte[] data) {
    }

    public void parseData(byte[] data) {
    }

    public void parseMessage(byte[] data) {
    }

    public void onRelease() {
    }

    public void release() {
    }

    public void onIdle() {
    }

    // GpsProtocol's hooks

    public void allocWaypoints(int count) {
    }

    public void setWaypointEntry(int lat, int lon, int height, int speed, int hold, int index) {
    }

    public void setWaypointPending(boolean pending) {
    }

    public void setTargetParams(int a, int b, int c, int lat, int lon, int d) {
    }

    public void setSurroundPending(boolean pending) {
    }

    public void setVectorParams(int lat, int lon, int a, int b) {
    }

    public void setLinkState(boolean connected) {
    }

    public void resetLink() {
    }

    public void setPidParams(int a, int b) {
    }

    public void setHeaderArg(byte arg) {
    }

    /** GpsProtocol: clears the one-shot commands; HyProtocolHandler: clears the mission flags. */
    public void clearFlags() {
    }

    public void clearMissionFlags() {
    }

    public void setRtlMode(boolean on) {
    }

    public void setRecordFlag(boolean on) {
    }

    public void setCmdModeOne() {
    }

    public void setCmdModeTwo() {
    }

    public void setCmdModeFour() {
    }

    public void setCmdModeEight() {
    }

    public void setCalibArgOne() {
    }

    public void setCalibArgTwo() {
    }

    public void setCalibArgThree() {
    }

    // GpsProtocol2's hooks

    public void initWaypoints(int count) {
    }

    public void setWaypoint(int first, int second, int height, int speed, int hold, int index) {
    }

    public void requestWaypointFrame(boolean on) {
    }

    public void setTargetHeight(int mode, int height, int speed, int first, int second, int index) {
    }

    public void requestHeightFrame(boolean on) {
    }

    public void setGotoPoint(int first, int second, int height, int speed) {
    }

    public void setSendGotoPoint(boolean on) {
    }

    public void setDirection(int x, int y) {
    }

    public void setSpeedFlag0(byte value) {
    }

    public void setSpeedFlag1() {
    }

    public void clearCommandFlags() {
    }

    public void commitPendingFrames() {
    }

    public void setCommandFlag0() {
    }

    public void setCommandFlag1() {
    }

    public void setCommandFlag2() {
    }

    public void setCommandFlag3(boolean on) {
    }

    public void setCommandFlag4() {
    }

    public void setCommandFlag5() {
    }

    public void setModeFlag5(boolean on) {
    }

    public void setModeFlag6() {
    }

    public void setModeFlag7() {
    }

    // HyProtocolHandler's hooks

    // Jobs under HyProtocolHandler's hook names; the other two implement them with their own hooks.

    /** Starts a waypoint route of this many points. */
    public abstract void setWaypointCount(int count);

    /** Stores waypoint index of the route. */
    public abstract void buildJoystickPacket(int lat, int lon, int a, int b, int c, int index);

    /** Sends the stored waypoints. */
    public abstract void setWaypointRunFlag(boolean on);

    /** Stores the surround (orbit) target. */
    public abstract void buildTrimPacket(int a, int b, int c, int lat, int lon, int d);

    /** Sends the surround target. */
    public abstract void setSurroundFlag(boolean on);

    public void buildParamPacket(int lat, int lon, int a, int b) {
    }

    public void setWaypointFlag(boolean on) {
    }

    public void cancelMission() {
    }

    public void updateHoverState(int axis, int value) {
    }

    public void requestSend(byte value) {
    }

    public void resetState() {
    }

    public void setStatusBit2() {
    }

    public void setStatusBit3() {
    }

    public void setStatusBit4() {
    }

    /** Toggles GPS mode; the screen passes false when it turns GPS mode on. */
    public abstract void setStatusBit5(boolean on);

    public void setStatusBit6() {
    }

    public void setStatusBit6Pending() {
    }

    public void setStatusBit7() {
    }

    public void setStatusBitR1() {
    }

    public void setStatusBits12(boolean on) {
    }

    public void setModeBit0(boolean on) {
    }

    public void setModeBit1(boolean on) {
    }
}
