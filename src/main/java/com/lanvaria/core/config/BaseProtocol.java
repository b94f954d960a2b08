package com.lanvaria.core.config;

import android.os.Handler;
import android.os.Looper;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.bean.DebugInfo;
import com.lanvaria.gpskai.bean.FlightData;

/**
 * What the three flight protocols share: the channel they report to, the FlightData and
 * DebugInfo they fill, the send state each one keeps here, and every hook any of them
 * overrides. A hook does nothing until the protocol of its family overrides it, so a job can
 * call the hooks of all three families.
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
            armedFlag, fullFrame, vectorSkipped;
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
            waypointMode, handshakePending, initDone, externalBattery;
    protected byte frame3, frame4, frame5, frame6, frame7, frame11, statusA, statusB, statusC, modeA, modeB;
    protected byte[] waypointBytes = new byte[16], paramBytes = new byte[12], surroundBytes = new byte[16];

    public BaseProtocol(CommChannel channel) {
        this.listener = channel;
        this.channel = channel;
    }

    public FlightData getFlightData() {
        return flightData;
    }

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

    public void setCalibMode2() {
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

    public void setWaypointCount(int count) {
    }

    public void buildJoystickPacket(int lat, int lon, int a, int b, int c, int index) {
    }

    public void setWaypointRunFlag(boolean on) {
    }

    public void buildTrimPacket(int a, int b, int c, int lat, int lon, int d) {
    }

    public void setSurroundFlag(boolean on) {
    }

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

    public void setStatusBit5(boolean on) {
    }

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
