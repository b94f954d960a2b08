package com.lanvaria.gpskai.bean;

/**
 * The drone's latest state as the flight protocols parse it. Each protocol fills its own
 * fields; the ones in the first group are filled by all of them.
 */
public class FlightData {
    // all protocols
    public double latitude, longitude, yaw, roll, pitch, height, distance, horizontalSpeed, verticalSpeed;
    public byte armed, flyMode, rcSpeed, insInitOk, baroInitOk, gpsInitOk;
    /** The hold type: 1 GPS, 2 optical flow / altitude hold, 0 none. */
    public byte gpsMode;
    /** The satellites in use (GpsProtocol2 and HyProtocolHandler also keep their own names for it). */
    public byte satellites;
    public boolean gpsFine;
    public int rcVoltage;
    /** Battery in percent, and in volts, as the protocol's battery helpers report them. */
    public byte batteryPercent;
    public double batteryVoltage;
    /** Trim offsets from the centre, set by BaseProtocol.setTrim1/2/4. */
    public int trimRoll, trimPitch, trimYaw;

    // GpsProtocol
    public byte flyModeCode, goHomeCode, rcErr, magInitOk;
    public int takeoffFlag, landingFlag, lowBatState;

    // GpsProtocol and GpsProtocol2
    /** Headless mode as the drone reports it; the screen sets it when it sends the toggle. */
    public boolean headlessMode;

    // GpsProtocol2
    public double pitchAngle, rollAngle, yawAngle, ultrasonicHeight;
    public byte satelliteCount, statusByte, takenOff, warningState, flowState, accelCalibrating,
            compassCalibration, rcError, emergencyStop, lowBattery, magError;
    public boolean useDefaultTrim;
    public int rcRoll, rcPitch, rcYaw;

    // HyProtocolHandler
    public String uavUUID, rcName, rcVersion, rcUUID, uavName, uavVersion;
    public int maxHeight, maxDistance, extraLimit, magInterference;
    public double planeBatVal;
    public byte maxWaypoints, calibFlags, takeoff, autoLand, landFinish, statusValue, currFlag, currOver,
            goHomeStatus, eventFlag, satellitesNum, lowBatLevel, gpsQuality, rcState, statusFlags, holdFlag,
            imuAccFlag, magStatus, byte13Bit3, byte13Bit2, byte11Low, byte12Bit4, byte12Bits23, byte13High,
            byte13Mid, byte14High, byte14Bits56, byte14Bits34, byte14Bits12;
    public boolean heightLimit, distanceLimit, byte11Bit5, byte11Bit4, byte12Bit6, byte12Bit5;

    // Reported by no protocol yet; the screen shows them when they are set.
    /** The remote controller's battery, 1..4 bars. */
    public double remoteBatteryLevel;
    /** A zoom request from the remote controller: 0 none, 1 out, 2 in; the screen clears it. */
    public int zoomCommand;
}
