package com.lanvaria.core.config;

import static com.lanvaria.core.config.Wire.ff;
import static com.lanvaria.core.config.Wire.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvaria.core.callback.CommChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen's jobs on BaseProtocol, each through its protocol's hooks: the frames that carry the
 * sticks with their trims, the one-shot commands until resetCommands, and the modes that stay on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolJobsTest {
    private final List<String> calls = new ArrayList<>();
    private final CommChannel channel = Wire.recorder(calls);

    /** Roll 200 with roll trim +10, pitch 100, throttle 50, yaw 128 with yaw trim -10. */
    private static void sticksAndTrims(BaseProtocol p) {
        p.setChannel1(200);
        p.setChannel2(100);
        p.setChannel3(50);
        p.setChannel4(128);
        p.setTrim1(138);
        p.setTrim2(128);
        p.setTrim4(118);
    }

    /** GpsProtocol sends a command on its full turns only: two build calls hold one of each. */
    private static String turns(GpsProtocol g) {
        return hex(g.buildPacket()) + " " + hex(g.buildPacket());
    }

    @Test
    public void gpsProtocolPutsEachCommandInItsSingleSlotUntilReset() {
        GpsProtocol g = new GpsProtocol(channel);
        sticksAndTrims(g);
        // 0x6A carries channel 2, 1, 3, 4; the roll and yaw trims move their sticks
        assertTrue(turns(g).contains("46 48 3C 6A 04 00 64 D2 32 76"));
        String[][] commands = {{"takeOff", "68 01 00 01 68"}, {"land", "68 01 00 02 6B"},
                {"emergencyStop", "68 01 00 04 6D"}, {"setHeadless", "68 01 00 08 61"},
                {"calibrateInertial", "66 01 00 01 66"}, {"calibrate", "66 01 00 02 65"},
                {"calibrateGyro", "66 01 00 03 64"}, {"setStatusBit5", "67 01 00 00 66"}};
        for (String[] command : commands) {
            switch (command[0]) {
                case "takeOff": g.takeOff(); break;
                case "land": g.land(); break;
                case "emergencyStop": g.emergencyStop(); break;
                case "setHeadless": g.setHeadless(true); break;
                case "calibrateInertial": g.calibrateInertial(); break;
                case "calibrate": g.calibrate(); break;
                case "calibrateGyro": g.calibrateGyro(); break;
                default: g.setStatusBit5(false); break;
            }
            assertTrue(command[0], turns(g).contains("46 48 3C " + command[1]));
            g.resetCommands();
            assertFalse(command[0], turns(g).contains("46 48 3C " + command[1]));
        }
        // cancel sends 0x68 0x24 and ends follow me
        g.followMode = true;
        g.sendFollow(true);
        assertTrue(g.isFollowActive());
        g.cancelAutoFlight();
        assertFalse(g.isFollowActive() || g.followMode);
        assertTrue(turns(g).contains("46 48 3C 68 01 00 24 4D"));
    }

    @Test
    public void gpsProtocol2PulsesCommandAndModeFlagsAndSendsSpeedAndTrims() {
        GpsProtocol2 p = new GpsProtocol2(channel);
        sticksAndTrims(p);
        p.setSpeed(5);
        // speed, then roll, pitch and yaw halved; the trims go in the trim frame instead
        assertTrue(hex(p.buildSendData()).startsWith("FF FD 0C 01 04 05 64 32 3F"));
        p.takeOff();
        p.land();
        p.emergencyStop();
        p.setHeadless(true);
        p.calibrate();
        p.calibrateInertial();
        p.setStatusBit5(false);
        byte[] sticks = p.buildSendData();
        assertEquals(0xF0, sticks[12] & 0xFF);
        assertEquals(0x07, sticks[13] & 0xFF);
        p.resetCommands();
        sticks = p.buildSendData();
        assertEquals(0, sticks[12]);
        assertEquals(0, sticks[13]);
        // the drone's type 5 reply turns the trim frame on: roll +10, pitch 0, yaw -10
        p.parseData(ff(5, 0));
        assertTrue(hex(p.buildSendData()).contains("FF FD 06 03 0A 00 F6 00 "));
        // the gimbal's direction frame goes out until the reset
        p.setGimbal(70, 0);
        assertTrue(hex(p.buildSendData()).contains("FF FD 09 02"));
        p.resetCommands();
        assertFalse(hex(p.buildSendData()).contains("FF FD 09 02"));
    }

    @Test
    public void hyKeepsModesOnAndTheSticksWithTheirTrims() {
        HyProtocolHandler h = new HyProtocolHandler(channel);
        sticksAndTrims(h);
        h.setObstacleAvoidance(true);
        h.setNoviceMode(true);
        h.setTracking(true);
        h.buildOutgoingPacket();
        String both = hex(h.buildOutgoingPacket());
        // state: roll 210, pitch 100, throttle 50, yaw 118; statusA tracking bits; status: modeA avoidance + novice
        assertTrue(both, both.startsWith("68 01 0D D2 64 32 76 20 68"));
        assertTrue(both, both.contains("68 0B 08 C0 "));
        // the pulses are cleared, the modes stay
        h.takeOff();
        h.resetCommands();
        h.buildOutgoingPacket();
        both = hex(h.buildOutgoingPacket());
        assertTrue(both, both.startsWith("68 01 0D D2 64 32 76 20 68 00"));
        assertTrue(both, both.contains("68 0B 08 C0 "));
        h.setNoviceMode(false);
        h.setObstacleAvoidance(false);
        h.buildOutgoingPacket();
        assertTrue(hex(h.buildOutgoingPacket()).contains("68 0B 08 00 "));
    }

    @Test
    public void theProtocolTheDroneChoseTakesOverWhatTheScreenSetBefore() {
        GpsProtocol before = new GpsProtocol(channel);
        sticksAndTrims(before);
        before.setSpeed(5);
        before.getLimitSettings().heightLimit = 80;
        before.setNoviceMode(true);
        HyProtocolHandler h = new HyProtocolHandler(channel);
        h.takeOver(before);
        assertSame(before.getLimitSettings(), h.getLimitSettings());
        assertTrue(h.isNoviceMode());
        h.buildOutgoingPacket();
        String both = hex(h.buildOutgoingPacket());
        assertTrue(both, both.startsWith("68 01 0D D2 64 32 76"));
        assertTrue(both, both.contains("68 0B 08 40 "));
        GpsProtocol2 p = new GpsProtocol2(channel);
        p.takeOver(before);
        assertTrue(hex(p.buildSendData()).startsWith("FF FD 0C 01 04 05 64 32 3F"));
    }
}
