/*
 * Feeds byte frames to GpsProtocol, GpsProtocol2 and HyProtocolHandler and checks three results:
 * the parsed FlightData fields, the text of the telemetry row, and the exact order of CommChannel
 * calls each frame causes. Every channel call goes into the shared calls list through
 * Wire.recorder, so a test clears the list when it only wants the calls of a later frame. Tests
 * that resend a status with one byte changed expect calls only for the states that changed.
 */
package com.lanvaria.core.config;

import static com.lanvaria.core.config.Wire.fh;
import static com.lanvaria.core.config.Wire.ff;
import static com.lanvaria.core.config.Wire.hex;
import static com.lanvaria.core.config.Wire.hy;
import static com.lanvaria.core.config.Wire.msg;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each protocol's telemetry into FlightData and the flight log, and each event through the CommChannel. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTelemetryTest {
    /**
     * Filled by the recording proxy with entries such as "refreshStatus(0)". Assertions compare
     * the whole list, so both order and count matter.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Built from calls, so calls must be declared above it; the field initialisers run in that
     * order.
     */
    private final CommChannel channel = Wire.recorder(calls);

    /**
     * The varargs widen every field to double, so int fields such as satellites compare too. The
     * 1e-9 tolerance makes scaled coordinates such as 22.5465026 match to every listed digit.
     */
    private static void assertData(double[] expected, double... actual) {
        assertArrayEquals(expected, actual, 1e-9);
    }

    @Test
    public void gpsProtocolParsesStatus() {
        // Each test builds its own protocol, so no earlier frame's state carries over into the
        // first frame here.
        GpsProtocol g = new GpsProtocol(channel);
        g.onPacketReceived(hex("46 48 3E 65 18 00 84 03 0E 00 84 03 24 E8 03 2D 64 00 F6 8A 81 0D 70 52 C2 43 F0 A3 BF 55 1F"));
        FlightData d = g.flightData;
        assertData(new double[]{90, -1.4, 90, 100, 4.5, 10, -1, 22.5465026, 113.9844031, 10, 85},
                d.roll, d.pitch, d.yaw, d.distance, d.horizontalSpeed, d.height, d.verticalSpeed, d.latitude, d.longitude,
                d.satellites, d.batteryPercent);
        // msg expands to "showMessage(id)", so a message shows up in the list at the point where
        // it was raised.
        assertEquals(asList("setLandingState(0)", "setTakeoffState(1)", "setFlyMode(6)", "refreshStatus(0)",
                msg(R.string.gps_return_1c), "refreshStatus(0)", "setBatteryState(3)", "setGpsFixed(true)",
                msg(R.string.msg_gps_suc), "onDataUpdated()"), calls);
        String row = g.telemetry.toString();
        assertTrue(row, row.contains(",GPS定点模式,起飞,") && row.contains(",2=二次低电,0(正常）,上锁,一级返航,-1,-1,-1,1,"));
    }

    @Test
    public void gpsProtocolNamesHoverAndManualApartFromReturnHome() {
        GpsProtocol g = new GpsProtocol(channel);
        // The 24-byte status payload is reused across frames. Only index 6 is edited below, so any
        // later call must come from that byte.
        int[] status = {0x84, 0x03, 0x0E, 0x00, 0x84, 0x03, 0x24, 0xE8, 0x03, 0x2D, 0x64, 0x00,
                0xF6, 0x8A, 0x81, 0x0D, 0x70, 0x52, 0xC2, 0x43, 0xF0, 0xA3, 0xBF, 0x55};
        // This first frame sets the baseline that the next two frames are compared against.
        g.onPacketReceived(fh(0x65, status));
        // flight state 1 (hover), then 0 (manual): neither is return home
        status[6] = 0x14;
        g.onPacketReceived(fh(0x65, status));
        assertTrue(g.telemetry.toString().contains(",悬停,"));
        status[6] = 0x04;
        // Clearing here keeps only the third frame's calls. Battery and GPS fix do not change, so
        // they are missing from the expected list.
        calls.clear();
        g.onPacketReceived(fh(0x65, status));
        assertTrue(g.telemetry.toString().contains(",手动操作,"));
        assertEquals(asList("setTakeoffState(0)", "setLandingState(0)", "setFlyModeType(1)", "refreshStatus(0)", "onDataUpdated()"),
                calls);
    }

    @Test
    public void gpsProtocolReportsCalibrationStepsResultsAndAcks() {
        GpsProtocol g = new GpsProtocol(channel);
        // The 0x12 frame is sent twice, but the expected list holds one failure message and one
        // setCalibState(2), so the repeat adds no calls.
        g.onPacketReceived(fh(0x66, 0x25));
        g.onPacketReceived(fh(0x66, 0x12));
        g.onPacketReceived(fh(0x66, 0x12));
        // One packet carries two frames back to back.
        g.onPacketReceived(hex("46 48 3E A0 01 00 01 A0 46 48 3E A0 01 00 02 A3"));
        g.onPacketReceived(hex("46 48 3E A0 01 00 04 00"));
        g.onPacketReceived(fh(0x71, 1));
        // a failed accelerometer calibration reports 2 (failed), as the gyro and compass failures do
        assertEquals(asList(msg(R.string.gps_cali_compass_x), "setCompassCalib(1, 1, -1)", "refreshStatus(0)",
                msg(R.string.gps_cali_failed), "setCalibState(2)", "refreshStatus(0)",
                "onAckReceived()", "setControlFlags(true, true)", msg(R.string.gps_waypoint_setsucc)), calls);
        // The row carries both the accelerometer failure and the earlier compass step, with its
        // raw code 0x25.
        assertTrue(g.telemetry.toString().contains(",加速度计校准失败,罗盘XY开始校准 0x25,"));
    }

    @Test
    public void gpsProtocol2ParsesTelemetryWithSignedHeightAndVerticalSpeedAndTheResult() {
        GpsProtocol2 p = new GpsProtocol2(channel);
        // Two frames in one buffer: telemetry, then a result frame that adds onCommandSuccess
        // after onFlightDataUpdated.
        p.parseData(hex("FF FE 21 00 04 9C 02 58 43 F1 22 BF 0D 6F CE C2 0C 00 5A 00 CD F6 FF 00 32 EC FF 00 0A 00 14 00 5A 00 64 31"
                + " FF FE 03 01 01 03"));
        FlightData d = p.flightData;
        // Height -1 and vertical speed -2 come out negative, which shows those fields are read as
        // signed. The coordinates equal Wire.LAT and Wire.LON divided by 1e7, e.g. 225431234 / 1e7
        // = 22.5431234.
        assertData(new double[]{11.8, 600, 113.9876543, 22.5431234, 12, 90, 30, -1, 5, -2, 1, 2, 9, 10},
                d.batteryVoltage, d.rcVoltage, d.longitude, d.latitude, d.satelliteCount, d.yaw, d.distance, d.height,
                d.horizontalSpeed, d.verticalSpeed, d.pitchAngle, d.rollAngle, d.yawAngle, d.ultrasonicHeight);
        assertEquals(asList("onFlightDataUpdated()", "onCommandSuccess()"), calls);
    }

    @Test
    public void gpsProtocol2ReportsStatusChangesAndTheWarningBitOnItsOwn() {
        GpsProtocol2 p = new GpsProtocol2(channel);
        p.parseData(ff(2, 0x07, 0x12, 0x02, 0x00, 0x10));
        assertEquals(asList("onArmedChanged(1)", "onTakeoffChanged(1)", "onGpsFixChanged(true)", "refreshStatus(0)",
                msg(R.string.gps_cali_compass_x), "onCompassCalibrationChanged(1, 1, -1)", "onGpsModeChanged(1)",
                "onLowBatteryChanged(1)"), calls);
        assertTrue(p.telemetry.toString().contains(",罗盘XY正在校准,1(校准结束）,1=一次低电,前左电机0-前右电机0-后右电机0-后左电机0,解锁,"));
        // Clearing here keeps only the calls caused by the three frames below.
        calls.clear();
        // return home (bit 6) without the warning, then the warning (bit 7) alone
        p.parseData(ff(2, 0x47, 0x12, 0x02, 0x00, 0x10));
        p.parseData(ff(2, 0x87, 0x12, 0x02, 0x00, 0x10));
        // Type 3 reports its first three bytes, 0x80, 0x40 and 0xC0, as 128, 64 and 192. After
        // this frame useDefaultTrim is true.
        p.parseData(ff(3, 0x80, 0x40, 0xC0, 0xFF));
        assertEquals(asList("onFlowStateChanged(1)", "refreshStatus(0)",
                "onWarningChanged(1)", "onFlowStateChanged(0)", "refreshStatus(0)", "onRcSignalChanged(128, 64, 192)"), calls);
        assertTrue(p.flightData.useDefaultTrim);
    }

    @Test
    public void hyParsesStatusFramesAndReportsEachChange() {
        HyProtocolHandler h = new HyProtocolHandler(channel);
        // The 14-byte status layout. Indexes 6, 9 and 11 are changed later to move single states.
        int[] status = {0xF4, 0x01, 0x0C, 0xFE, 0x28, 0x23, 0xFF, 0x05, 0xC9, 0x0A, 0x46, 0xA0, 0x01, 0xC0};
        h.parseMessage(hy(0x8B, status));
        FlightData d = h.flightData;
        assertData(new double[]{5, -4.99, 270, 8, 18}, d.roll, d.pitch, d.yaw, d.satellitesNum, d.batteryPercent);
        assertEquals(asList("onArmedChanged(1)", "refreshStatus(0)", "onGoHomeStatusChanged(3)", "refreshStatus(0)",
                "onRecordCommand(false, false)", "onGpsFineChanged(true)", msg(R.string.msg_gps_suc), "onLowBattery(0)",
                "onDataUpdated()"), calls);
        // Clearing here keeps only the second status frame's calls. Arming, GPS and battery stay
        // the same, so they are not reported again.
        calls.clear();
        // compass Z calibrating, return home, auto-landing starts
        status[6] = 0x7F;
        status[9] = 0x2A;
        status[11] = 0xA1;
        h.parseMessage(hy(0x8B, status));
        assertEquals(asList(msg(R.string.gps_cali_compass_y), "onCompassCalib(1, 2, -1)", "refreshStatus(0)",
                "onFlyModeChanged(1)", "refreshStatus(0)", "onLandStateChanged(1)", msg(R.string.con_land), "refreshStatus(0)",
                "onDataUpdated()"), calls);
        assertTrue(h.view.toString().contains(",返航,270.0,5.0,-4.99,0,1(校准结束）,1(校准结束）,0:罗盘Z正在校准,"));
        // the packed 11-byte layout, in whole degrees; auto-landing starts in the second frame
        HyProtocolHandler p = new HyProtocolHandler(channel);
        int[] packed = {0xBE, 0x54, 0x39, 0xFC, 0x07, 0, 0, 0, 0, 0, 0};
        p.parseMessage(hy(0x8B, packed));
        packed[8] = 0x08;
        // Only the second packed frame's calls remain. Byte 8 going from 0 to 0x08 is the one
        // change, and only the landing callbacks follow.
        calls.clear();
        p.parseMessage(hy(0x8B, packed));
        assertData(new double[]{10, -10, 270}, p.flightData.roll, p.flightData.pitch, p.flightData.yaw);
        assertEquals(asList("onLandStateChanged(1)", msg(R.string.con_land), "refreshStatus(0)", "onDataUpdated()"), calls);
    }

    @Test
    public void hyParsesLocationBatteryLimitsAndMissionProgress() {
        HyProtocolHandler h = new HyProtocolHandler(channel);
        // The waypoint count is set before the mission-progress frames below are parsed.
        h.setWaypointCount(3);
        h.parseMessage(hex("58 8C 0D BF 22 F1 43 C2 CE 6F 0D E2 24 4D 5A F1 E0"));
        FlightData d = h.flightData;
        assertData(new double[]{22.5431234, 113.9876543, 25, 123, 4, -1},
                d.latitude, d.longitude, d.height, d.distance, d.horizontalSpeed, d.verticalSpeed);
        h.parseMessage(hex("58 8F 09 2C B1 13 80 A0 A4 89 96 93"));
        assertData(new double[]{300, 80, 80, 90}, d.magInterference, d.planeBatVal, d.batteryPercent, d.rcVoltage);
        // A 29-byte sensor payload with only indexes 25 to 28 non-zero. The limits callback
        // therefore depends on those four bytes alone.
        int[] sensors = new int[29];
        System.arraycopy(new int[]{0xF4, 0xA1, 0x0F, 0x1E}, 0, sensors, 25, 4);
        h.parseMessage(hy(0x9A, sensors));
        // Two 0x84 frames in one buffer. Each one raises a waypoint message and then its own
        // callback.
        h.parseMessage(hex("58 84 01 00 85 58 84 01 02 87"));
        // Zero-length payload: the frame is just 58, command, length 0 and checksum.
        h.parseMessage(hy(0x83));
        // The two onDataUpdated calls come from the location frame and the battery frame, in that
        // order.
        assertEquals(asList("onDataUpdated()", "onDataUpdated()", "onLimitsReceived(500, 1000, 120)",
                msg(R.string.gps_waypoint), "onWaypointReached(1)", msg(R.string.gps_waypoint), "onMissionState(2)",
                msg(R.string.gps_surround), "onMissionState(2)"), calls);
    }
}
