/*
 * Drives GpsProtocol, GpsProtocol2 and HyProtocolHandler through fixed sequences of build calls
 * and compares the hex of each result with the exact bytes expected, so a change in any frame, its
 * order or its checksum fails a test. Calls whose result is not asserted are still needed, because
 * each one advances the protocol's turn; removing one shifts every later frame. Replies are fed in
 * as frames made by Wire.fh or Wire.ff. The recording channel collects the callbacks the protocols
 * make, and each test checks that list last.
 */
package com.lanvaria.core.config;

import static com.lanvaria.core.config.Wire.LAT;
import static com.lanvaria.core.config.Wire.LON;
import static com.lanvaria.core.config.Wire.fh;
import static com.lanvaria.core.config.Wire.ff;
import static com.lanvaria.core.config.Wire.hex;
import static com.lanvaria.core.config.Wire.msg;
import static com.lanvaria.core.config.Wire.xor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each protocol's outgoing frames, one send tick per build call, from stick, command and mission input. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolFramesTest {
    /**
     * JUnit makes a new instance for each test method, so this list holds only the current test's
     * callbacks.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback on this channel is added to calls as text, such as "setDeviceState(1)" or a
     * resource message.
     */
    private final CommChannel channel = Wire.recorder(calls);

    @Test
    public void gpsProtocolAlternatesStickTurnsWithCommandTurns() {
        GpsProtocol g = new GpsProtocol(channel);
        // Three sticks are set to 0x80 and the fourth is left at 0, which the stick frame shows as
        // 80 80 00 80.
        g.stickChannel1 = g.stickChannel2 = g.stickChannel4 = (byte) 0x80;
        // The leading space lets this string follow another frame's hex directly.
        String sticks = " 46 48 3C 6A 04 00 80 80 00 80 EE";
        String query = "46 48 3C 64 01 00 01 64";
        String poll = "46 48 3C 65 01 00 01 65";
        // The first call carries the sticks alone. The query frame comes on the second call and
        // the poll frame on the fourth, so the two alternate on every second call.
        assertEquals(sticks.trim(), hex(g.buildPacket()));
        assertEquals(query + sticks, hex(g.buildPacket()));
        g.buildPacket();
        assertEquals(poll + sticks, hex(g.buildPacket()));
        g.buildPacket();
        // hold mode 2 (0x69), take-off command (0x68 01) and gimbal values (0x6B) repeat until clearFlags
        g.setHeaderArg((byte) 2);
        g.setCmdModeOne();
        // 50 goes out as 0x32, the first byte of the 0x6B payload.
        g.setPidParams(50, 0);
        assertEquals("46 48 3C 69 01 00 02 6A 46 48 3C 68 01 00 01 68 46 48 3C 6B 04 00 32 00 00 00 5D " + query + sticks,
                hex(g.buildPacket()));
        g.clearFlags();
        g.buildPacket();
        assertEquals(poll + sticks, hex(g.buildPacket()));
        // cancel: the hold mode again and command 0x24
        g.resetLink();
        g.buildPacket();
        assertEquals("46 48 3C 69 01 00 02 6A 46 48 3C 68 01 00 24 4D " + query + sticks, hex(g.buildPacket()));
        // The whole sequence records a single callback.
        assertEquals(asList("setDeviceState(1)"), calls);
    }

    @Test
    public void gpsProtocolSendsMissionsUntilAckedFollowOnStickTurnsAndKeyedChecksums() {
        GpsProtocol g = new GpsProtocol(channel);
        // No stick is set, so the stick payload is all zeros.
        String sticks = " 46 48 3C 6A 04 00 00 00 00 00 6E";
        g.allocWaypoints(2);
        g.setWaypointEntry(LAT, LON, 30, 5, 0, 0);
        g.setWaypointEntry(225432000, 1139877000, 40, 6, 2, 1);
        g.setWaypointPending(true);
        g.setTargetParams(10, 5, 1, LAT, LON, 0);
        g.setSurroundPending(true);
        // This call is discarded. The next one carries both mission frames, 0x6E before the
        // two-point 0x6C, ahead of the query and the sticks.
        g.buildPacket();
        assertEquals("46 48 3C 6E 0B 00 0A 05 01 0D 6F CE C2 43 F1 22 BF 2A"
                + " 46 48 3C 6C 15 00 02 0D 6F CE C2 43 F1 22 BF 1E 05 0D 6F D1 C0 43 F1 24 88 28 06 62"
                + " 46 48 3C 64 01 00 01 64" + sticks, hex(g.buildPacket()));
        // Acks arrive as reply frames of the same type with value 1. Once both are in, the next
        // asserted turn has no mission frames.
        g.onPacketReceived(fh(0x6C, 1));
        g.onPacketReceived(fh(0x6E, 1));
        g.buildPacket();
        assertEquals("46 48 3C 65 01 00 01 65" + sticks, hex(g.buildPacket()));
        // follow me: the phone's position on every stick turn while the follow flag is on
        g.followActive = true;
        g.setVectorParams(LAT, LON, 0, 10);
        g.setLinkState(true);
        String follow = "46 48 3C 6D 08 00 0D 6F CE C2 43 F1 22 BF ";
        assertEquals(follow + "24" + sticks, hex(g.buildPacket()));
        // a version reply with keys: hardware 5, software 0x01020304; the key (5+6-7-8) joins checksums of odd length
        g.onPacketReceived(fh(0x64, 5, 0, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertEquals(5, MainApplication.getInstance().hwVersion);
        assertEquals(0x01020304, MainApplication.getInstance().swVersion);
        g.buildPacket();
        // These are the same frames as before the reply, but both checksums differ (24 becomes D8
        // and 6E becomes 92) because the key now enters them.
        assertEquals(follow + "D8 46 48 3C 6A 04 00 00 00 00 00 92", hex(g.buildPacket()));
        assertEquals(asList(msg(R.string.gps_waypoint_s), msg(R.string.gps_surround_s)), calls);
    }

    @Test
    public void gpsProtocol2SendsSticksGimbalTrimAndHandshake() {
        GpsProtocol2 p = new GpsProtocol2(channel);
        p.speedLevel = 7;
        p.rollStick = (byte) 128;
        p.pitchStick = (byte) 200;
        String sticks = "FF FD 0C 01 04 07 3F 64 00 00 00 00 00 00 55";
        // The trailing FF FD 00 00 goes on the first call only, and the second call has the sticks
        // alone.
        assertEquals(sticks + " FF FD 00 00", hex(p.buildSendData()));
        assertEquals(sticks, hex(p.buildSendData()));
        p.setDirection(30, 0);
        p.setCommandFlag0();
        // setCommandFlag0 changes a stick-frame byte, and setDirection(30, 0) adds the 0x02 frame
        // right after it.
        assertEquals("FF FD 0C 01 04 07 3F 64 00 00 40 00 80 00 95 FF FD 09 02 01 01 00 00 00 00 00 0B", hex(p.buildSendData()));
        p.clearCommandFlags();
        // the drone's type 5 reply turns the trim frame on and asks for the handshake again
        p.parseData(ff(5, 0));
        // After clearCommandFlags the 0x02 frame and the flag byte are gone, while the 0x03 trim
        // frame and FF FD 00 00 are appended.
        assertEquals("FF FD 0C 01 04 07 3F 64 00 00 40 00 00 00 15 FF FD 06 03 00 00 00 00 05 FF FD 00 00",
                hex(p.buildSendData()));
    }

    @Test
    public void gpsProtocol2RepeatsMissionFramesWithChecksumsOfTheBytesSent() {
        GpsProtocol2 p = new GpsProtocol2(channel);
        String sticks = "FF FD 0C 01 04 00 00 00 00 00 00 00 00 00 09";
        p.initWaypoints(2);
        p.setWaypoint(LAT, LON, 30, 5, 0, 0);
        p.setWaypoint(1, 2, 30, 5, 0, 1);
        p.requestWaypointFrame(true);
        String waypoints = "FF FD 14 06 02 0D 6F CE C2 43 F1 22 BF 00 00 00 01 00 00 00 02 ";
        // Each repeat is a pair of calls. The waypoint frame rides on the second call of each pair
        // for nine pairs, with its marker byte FF for the first four and 00 after.
        for (int repeat = 1; repeat <= 9; repeat++) {
            p.buildSendData();
            byte[] out = p.buildSendData();
            assertEquals(waypoints + (repeat <= 4 ? "FF" : "00"), hex(Arrays.copyOf(out, 22)));
            // Byte 22 must equal Wire.xor over out from index 2, so the checksum covers the marker
            // byte actually sent.
            assertEquals(xor(out, 2, 22), out[22]);
        }
        p.buildSendData();
        // After the nine repeats the waypoint frame stops, leaving the sticks alone.
        assertEquals(sticks, hex(p.buildSendData()));
        p.setTargetHeight(1, 30, 5, 0, 0, 0);
        p.requestHeightFrame(true);
        p.buildSendData();
        // Height 30 goes out as 1E in the 0x07 frame.
        assertEquals("FF FD 05 07 00 1E FF E3 " + sticks, hex(p.buildSendData()));
        // follow: the goto frame on every fourth call, marked FF FF
        GpsProtocol2 f = new GpsProtocol2(channel);
        f.setGotoPoint(LAT, LON, 30, 5);
        f.setSendGotoPoint(true);
        f.buildSendData();
        f.buildSendData();
        // The third call of a fresh object carries the goto frame, with 5 and 30 as 00 05 and 00
        // 1E.
        assertEquals("FF FD 10 00 0D 6F CE C2 43 F1 22 BF 00 05 00 1E FF FF 4A " + sticks, hex(f.buildSendData()));
    }

    @Test
    public void hyAlternatesStateAndStatusFramesWithPulsedBits() {
        HyProtocolHandler h = new HyProtocolHandler(channel);
        h.frame3 = h.frame4 = h.frame6 = (byte) 0x80;
        String state = "68 01 0D 80 80 00 80 20 08 00 00 00 00 00 00 00 A4";
        assertEquals(state, hex(h.buildOutgoingPacket()));
        // The state frame goes alone on odd calls, and the 0x0B status frame joins it on even
        // ones.
        assertEquals(state + " 68 0B 08 00 00 00 00 00 00 00 00 03", hex(h.buildOutgoingPacket()));
        // a pulse in statusB, obstacle avoidance (modeA bit 7) and hold mode (modeA bit 0)
        h.setStatusBit7();
        h.setModeBit0(true);
        h.requestSend((byte) 2);
        h.buildOutgoingPacket();
        // The state frame shows 01 with checksum A5, and the status byte 0x81 is bit 7 plus bit 0.
        assertEquals("68 01 0D 80 80 00 80 20 08 01 00 00 00 00 00 00 A5 68 0B 08 81 00 00 00 00 00 00 00 82",
                hex(h.buildOutgoingPacket()));
        // the reset clears the pulses; gimbal down shows in statusC for one frame
        h.resetState();
        h.updateHoverState(30, 0);
        assertEquals("68 01 0D 80 80 00 80 20 08 00 40 00 00 00 00 00 E4", hex(h.buildOutgoingPacket()));
        // The status byte falls from 81 to 80, so the reset clears bit 0 but keeps bit 7.
        assertEquals(state + " 68 0B 08 80 00 00 00 00 00 00 00 83", hex(h.buildOutgoingPacket()));
    }

    @Test
    public void hySendsWaypointSurroundFollowAndCancel() {
        HyProtocolHandler h = new HyProtocolHandler(channel);
        // No stick is set, so the four stick bytes are 00.
        String state = "68 01 0D 00 00 00 00 20 08 00 00 00 00 00 00 00 24";
        h.setWaypointCount(1);
        h.buildJoystickPacket(LAT, LON, 90, 20, 3, 0);
        h.setWaypointRunFlag(true);
        // orbit radius 10 m goes out as 100 in the 12-bit field [12] + low nibble of [13]
        h.buildTrimPacket(10, 5, 1, LAT, LON, 0);
        h.setSurroundFlag(true);
        h.buildOutgoingPacket();
        // Both mission frames, 0x04 then 0x03, precede the state and status frames on this even
        // call.
        assertEquals("68 04 0C BF 22 F1 43 C2 CE 6F 0D 80 70 1E 14 B3 68 03 0C BF 22 F1 43 C2 CE 6F 0D 0A 64 20 03 03 "
                + state + " 68 0B 08 00 00 00 00 00 00 00 00 03", hex(h.buildOutgoingPacket()));
        h.buildTrimPacket(30, 30, 2, 0, 0, 5);
        // For a radius of 30, 300 is 0x12C, so [12] holds 0x2C and the low nibble of [13] holds 1.
        assertEquals(300, (h.surroundBytes[12] & 0xFF) | (h.surroundBytes[13] & 0x0F) << 8);
        h.setWaypointRunFlag(false);
        h.setSurroundFlag(false);
        h.cancelMission();
        // This is an odd call, so only the state frame goes. Cancel changes two of its bytes, 08
        // to 88 and 00 to 03.
        assertEquals("68 01 0D 00 00 00 00 20 88 00 03 00 00 00 00 00 A7", hex(h.buildOutgoingPacket()));
        // follow me: the phone's position on every second state-only call
        HyProtocolHandler f = new HyProtocolHandler(channel);
        f.followActive = true;
        f.buildParamPacket(LAT, LON, 0, 10);
        f.setWaypointFlag(true);
        f.buildOutgoingPacket();
        f.buildOutgoingPacket();
        // The third call of the fresh handler carries the 0x02 position frame before the state
        // frame.
        assertEquals("68 02 08 BF 22 F1 43 C2 CE 6F 0D 4B 68 01 0D 00 00 00 00 20 08 80 00 00 00 00 00 00 A4",
                hex(f.buildOutgoingPacket()));
        // Only two callbacks are recorded in this test, both onMissionState(1).
        assertEquals(asList("onMissionState(1)", "onMissionState(1)"), calls);
    }
}
