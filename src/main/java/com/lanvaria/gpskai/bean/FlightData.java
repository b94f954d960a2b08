package com.lanvaria.gpskai.bean;

/**
 * The drone's latest state as the flight protocols parse it. Each protocol fills its own
 * fields; the ones in the first group are filled by all of them.
 */
public class FlightData {
    // all protocols
    public double latitude, longitude, yaw, roll, pitch, height, distance, horizontalSpeed, verticalSpeed;
    public byte armed, flyMode, gpsMode, rcSpeed, insInitOk, baroInitOk, gpsInitOk;
    public boolean gpsFine;
    public int rcVoltage;
    /** Battery in percent, and in volts, as the protocol's battery helpers report them. */
    public byte batteryPercent;
    public double batteryVoltage;

    // GpsProtocol
    public byte flyModeCode, goHomeCode, satellites, rcErr, magInitOk;
    public int takeoffFlag, landingFlag, flyModeType, lowBatState;
    public boolean gpsFixed, headingMode;

    // GpsProtocol2
    public double pitchAngle, rollAngle, yawAngle, ultrasonicHeight;
    public byte satelliteCount, statusByte, takenOff, warningState, flowState, accelCalibrating,
            compassCalibration, rcError, emergencyStop, lowBattery, magError;
    public boolean headlessMode, useDefaultTrim;
    public int rcRoll, rcPitch, rcYaw;
    public int trimRoll, trimPitch, trimYaw;

    // HyProtocolHandler
    public String uavUUID, rcName, rcVersion, rcUUID, uavName, uavVersion;
    public int maxHeight, maxDistance, extraLimit, magInterference;
    public double planeBatVal;
    public byte maxWaypoints, calibFlags, takeoff, autoLand, landFinish, statusValue, currFlag, currOver,
            goHomeStatus, eventFlag, satellitesNum, lowBatLevel, gpsQuality, rcState, statusFlags, holdFlag,
            imuAccFlag, magStatus, byte13Bit3, byte13Bit2, byte11Low, byte12Bit4, byte12Bits23, byte13High,
            byte13Mid, byte14High, byte14Bits56, byte14Bits34, byte14Bits12;
    public boolean heightLimit, distanceLimit, byte11Bit5, byte11Bit4, byte12Bit6, byte12Bit5;
}
