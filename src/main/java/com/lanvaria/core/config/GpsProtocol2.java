/*
 * Encodes stick, control, trim and mission commands into outgoing byte frames for a flight
 * controller link, and decodes the frames it sends back. Action methods flip bits in the inherited
 * flag bytes or store goto, waypoint and height payloads. buildSendData later packs the stick
 * frame, an optional control frame, an optional trim frame and a one-shot handshake, and on
 * alternating calls it adds the pending waypoint, height and reset frames or the goto frame. Every
 * outgoing frame starts -1, -3, then a length byte counting the type byte, the body and the final
 * XOR checksum. parseData walks frames that start -1, -2, checks each checksum, and updates
 * flightData, telemetry and channel callbacks by frame type, re-arming the handshake for the next
 * send.
 */
package com.lanvaria.core.config;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.util.ByteUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.Logger;

public class GpsProtocol2 extends BaseProtocol {

    /**
     * Starts true so the first buildSendData carries the handshake frame; buildHandshakeFrame
     * clears it and parseData sets it again for each buffer it accepts.
     */
    private boolean handshakePending = true;
    /**
     * Gates buildControlFrame: raised by setDirection for an x other than 50, lowered by an x of
     * exactly 50 and by clearCommandFlags.
     */
    private boolean controlFrameEnabled = false;
    /**
     * buildSendData passes these two into the control frame's bytes 4 and 5; setDirection keeps
     * them in step with the x it was given.
     */
    private boolean controlActive = false;
    private boolean controlDirection = true;
    /**
     * Counts buildPacket calls across both waypoint and height packets, so two packets built in
     * one send advance it by two.
     */
    private int packetRepeatCount = 0;
    /**
     * Counts goto-frame sends in buildSendData; the send that finds it above 30 ends the run.
     */
    private int gotoRepeatCount = 0;

    /**
     * Zero-filled goto and height buffers let buildSendData and buildPacket run before
     * setGotoPoint or setTargetHeight has filled them.
     */
    public GpsProtocol2(CommChannel channel) {
        super(channel);
        this.extendedMode = false;
        this.gotoPointFrame = new byte[19];
        this.heightData = new byte[3];
    }

    private void setResetPending(boolean pending) {
        this.resetPending = pending;
    }

    private void setHandshakePending(boolean pending) {
        this.handshakePending = pending;
    }

    /**
     * Fifteen bytes: header, length 12, type 1, a constant 4, the speed level, the three halved
     * sticks, the five flag bytes, and a checksum that XORs bytes 2 to 13.
     */
    private byte[] buildStickFrame() {
        byte[] frame = new byte[15];
        frame[0] = -1;
        frame[1] = -3;
        frame[2] = 12;
        frame[3] = 1;
        frame[4] = 4;
        frame[5] = this.speedLevel;
        // Halving the unsigned stick maps 0..255 onto 0..127, so the byte never goes negative; a
        // stick of 200 sends 100.
        byte roll = (byte) (ByteUtil.toUnsignedInt(this.rollStick) / 2);
        byte pitch = (byte) (ByteUtil.toUnsignedInt(this.pitchStick) / 2);
        byte yaw = (byte) (ByteUtil.toUnsignedInt(this.yawStick) / 2);
        // values close to the middle snap to 63
        if (roll < 63 || roll > 65) {
            frame[6] = roll;
        } else {
            frame[6] = 63;
        }
        if (pitch < 63 || pitch > 65) {
            frame[7] = pitch;
        } else {
            frame[7] = 63;
        }
        if (yaw < 63 || yaw > 65) {
            frame[8] = yaw;
        } else {
            frame[8] = 63;
        }
        frame[9] = this.speedFlags;
        frame[10] = this.directionFlags;
        frame[11] = this.extraFlags;
        frame[12] = this.commandFlags;
        frame[13] = this.modeFlags;
        // Together the two statements XOR bytes 2 through 13 into byte 14, so any byte added to
        // the body must join this chain.
        frame[14] = (byte) (((frame[7] ^ ((frame[6] ^ ((frame[5] ^ ((frame[4] ^ frame[3]) ^ frame[2])) ^ frame[8])) ^ frame[9])) ^ frame[10]) ^ frame[11]);
        frame[14] = (byte) (((byte) (frame[14] ^ frame[12])) ^ frame[13]);
        return frame;
    }

    /**
     * Returns an empty array while the control frame is disabled, and buildSendData's length sums
     * then give it no space. Otherwise the frame is 12 bytes: length 9, type 2, active and
     * direction as 0 or 1, five zero bytes, and the XOR of bytes 2 to 10.
     */
    public byte[] buildControlFrame(boolean active, boolean direction) {
        if (!this.controlFrameEnabled) {
            return new byte[0];
        }
        byte[] frame = new byte[12];
        frame[0] = -1;
        frame[1] = -3;
        frame[2] = 9;
        frame[3] = 2;
        if (active) {
            frame[4] = 1;
        } else {
            frame[4] = 0;
        }
        if (direction) {
            frame[5] = 1;
        } else {
            frame[5] = 0;
        }
        frame[6] = 0;
        frame[7] = 0;
        frame[8] = 0;
        frame[9] = 0;
        frame[10] = 0;
        int checksum = frame[2] ^ frame[3] ^ frame[4];
        frame[11] = (byte) ((byte) (frame[5] ^ checksum ^ frame[6] ^ frame[7] ^ frame[8] ^ frame[9] ^ frame[10]) & 0xff);
        return frame;
    }

    @Override
    public void setModeFlag5(boolean on) {
        byte[] bits = ByteUtil.byteToBits(this.modeFlags);
        if (on) {
            bits[5] = 1;
        } else {
            bits[5] = 1;
        }
        this.modeFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setModeFlag6() {
        byte[] bits = ByteUtil.byteToBits(this.modeFlags);
        bits[6] = 1;
        this.modeFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void commitPendingFrames() {
        if (this.gotoPointReady) {
            this.sendGotoPoint = true;
            this.gotoPointReady = false;
        }
        if (this.heightReady) {
            this.sendHeight = true;
        }
        if (this.waypointsReady) {
            this.sendWaypoints = true;
        }
    }

    @Override
    public void clearCommandFlags() {
        this.controlFrameEnabled = false;
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[0] = 0;
        bits[1] = 0;
        bits[2] = 0;
        bits[3] = 0;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        byte[] modeBits = ByteUtil.byteToBits(this.modeFlags);
        modeBits[7] = 0;
        modeBits[6] = 0;
        modeBits[5] = 0;
        modeBits[4] = 0;
        modeBits[3] = 0;
        this.modeFlags = ByteUtil.bitsToByte(modeBits[0], modeBits[1], modeBits[2], modeBits[3], modeBits[4], modeBits[5], modeBits[6], modeBits[7]);
    }

    @Override
    public void requestHeightFrame(boolean on) {
        this.sendHeight = true;
    }

    @Override
    public void setSendGotoPoint(boolean on) {
        if (on) {
            this.sendGotoPoint = true;
        } else {
            this.sendGotoPoint = false;
        }
    }

    @Override
    public void requestWaypointFrame(boolean on) {
        this.sendWaypoints = true;
    }

    /**
     * Empty until parseData gets a type 5 reply other than 1 and enables trim frames. With
     * useDefault the three trims are 30 and the marker byte is -1; otherwise flightData's trims go
     * out, each cast to its low byte, with marker 0. Byte 8 XORs bytes 2 to 7.
     */
    public byte[] buildTrimFrame(boolean useDefault) {
        if (!this.trimFrameEnabled) {
            return new byte[0];
        }
        byte[] frame = new byte[9];
        frame[0] = -1;
        frame[1] = -3;
        frame[2] = 6;
        frame[3] = 3;
        if (useDefault) {
            frame[4] = 30;
            frame[5] = 30;
            frame[6] = 30;
            frame[7] = -1;
        } else {
            frame[7] = 0;
            FlightData data = this.flightData;
            frame[4] = (byte) data.trimRoll;
            frame[5] = (byte) data.trimPitch;
            frame[6] = (byte) data.trimYaw;
        }
        frame[8] = (byte) (frame[2] ^ frame[3] ^ frame[4] ^ frame[5] ^ frame[6] ^ frame[7]);
        return frame;
    }

    /**
     * Sets or clears one slot of directionFlags and rebuilds the byte in the same order, so the
     * other slots keep their values.
     */
    public void setDirectionFlag1(boolean on) {
        byte[] bits = ByteUtil.byteToBits(this.directionFlags);
        bits[1] = (byte) (on ? 1 : 0);
        this.directionFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public byte[] buildSendData() {
        byte[] stickFrame = buildStickFrame();
        byte[] controlFrame = buildControlFrame(this.controlActive, this.controlDirection);
        byte[] trimFrame = buildTrimFrame(this.flightData.useDefaultTrim);
        byte[] handshakeFrame = buildHandshakeFrame();
        // With only the stick frame and the handshake present, the base is 15 + 4 = 19 bytes.
        int length = stickFrame.length + controlFrame.length + trimFrame.length + handshakeFrame.length;
        byte[] data = new byte[length];
        System.arraycopy(stickFrame, 0, data, 0, stickFrame.length);
        System.arraycopy(controlFrame, 0, data, stickFrame.length, controlFrame.length);
        System.arraycopy(trimFrame, 0, data, stickFrame.length + controlFrame.length, trimFrame.length);
        System.arraycopy(handshakeFrame, 0, data, (stickFrame.length + controlFrame.length) + trimFrame.length, handshakeFrame.length);
        // every other call prepends the pending extra frames, the calls in between may prepend the goto frame
        if (this.extraFrameTurn) {
            // On an extras turn the waypoint, height and reset frames go in front of the base in
            // that order, and each buildPacket call here advances packetRepeatCount.
            this.extraFrameTurn = false;
            byte[] waypointFrame = new byte[0];
            byte[] heightFrame = new byte[0];
            byte[] resetFrame = new byte[0];
            if (this.sendWaypoints) {
                waypointFrame = buildPacket(this.waypointData, (byte) 6);
            }
            if (this.sendHeight) {
                heightFrame = buildPacket(this.heightData, (byte) 7);
            }
            // Only a type 5 reply other than 1 in parseData clears resetPending here, so until
            // then the reset frame repeats on every extras turn.
            if (this.resetPending) {
                resetFrame = buildResetFrame();
            }
            byte[] combined = new byte[(waypointFrame.length + heightFrame.length + resetFrame.length + length)];
            System.arraycopy(waypointFrame, 0, combined, 0, waypointFrame.length);
            System.arraycopy(heightFrame, 0, combined, waypointFrame.length, heightFrame.length);
            System.arraycopy(resetFrame, 0, combined, waypointFrame.length + heightFrame.length, resetFrame.length);
            System.arraycopy(data, 0, combined, (waypointFrame.length + heightFrame.length) + resetFrame.length, length);
            data = combined;
        } else {
            this.extraFrameTurn = true;
            // With goto sending on, four calls run extras, goto, extras, plain. A goto turn clears
            // gotoFrameTurn and the next non-extras call only sets it back, so the goto frame goes
            // out on every fourth call.
            if (this.gotoFrameTurn) {
                boolean sendGoto = this.sendGotoPoint;
                if (sendGoto) {
                    this.gotoFrameTurn = false;
                    if (sendGoto) {
                        // The send that finds the count above 30 still goes out, but it clears
                        // sendGotoPoint and restarts the count, which the increment leaves at 1. A
                        // first run after construction is therefore 32 sends and later runs are
                        // 31.
                        if (this.gotoRepeatCount > 30) {
                            this.sendGotoPoint = false;
                            this.gotoRepeatCount = 0;
                        }
                        this.gotoRepeatCount++;
                        // setGotoPoint computed the checksum with both trailer bytes at 0. Since
                        // -1 XOR -1 is 0, setting both to -1 leaves byte 18 valid.
                        this.gotoPointFrame[16] = -1;
                        this.gotoPointFrame[17] = -1;
                    } else {
                        this.gotoPointFrame[16] = 0;
                        this.gotoPointFrame[17] = 0;
                    }
                    byte[] combined = new byte[(this.gotoPointFrame.length + length)];
                    System.arraycopy(this.gotoPointFrame, 0, combined, 0, this.gotoPointFrame.length);
                    System.arraycopy(data, 0, combined, this.gotoPointFrame.length, length);
                    return combined;
                }
            }
            this.gotoFrameTurn = true;
        }
        return data;
    }

    @Override
    public void setCommandFlag0() {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[0] = 1;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setCommandFlag1() {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[1] = 1;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setCommandFlag2() {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[2] = 1;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * A fixed seven-byte frame of type 4 with body -1, -1; its checksum comes only from constants,
     * so every call returns the same bytes.
     */
    public byte[] buildResetFrame() {
        byte[] frame = new byte[7];
        frame[0] = -1;
        frame[1] = -3;
        frame[2] = 4;
        frame[3] = 4;
        frame[4] = -1;
        frame[5] = -1;
        frame[6] = (byte) (frame[2] ^ frame[3] ^ frame[4] ^ frame[5]);
        return frame;
    }

    /**
     * One-shot: returns the four-byte frame once, then empty arrays until parseData sets
     * handshakePending again. Its length byte is 0, so it carries no type, body or checksum.
     */
    public byte[] buildHandshakeFrame() {
        if (!this.handshakePending) {
            return new byte[0];
        }
        this.handshakePending = false;
        return new byte[]{-1, -3, 0, 0};
    }

    @Override
    public void setCommandFlag5() {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[5] = 1;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setCommandFlag4() {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[4] = 1;
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Wraps payload as header, length payload+2, type, payload and checksum, and also drives the
     * repeat cycle for the waypoint and height sends. The payload needs at least one byte, because
     * its last element is read for the checksum correction, and waypointData must exist before
     * sendWaypoints is raised.
     */
    public byte[] buildPacket(byte[] payload, byte type) {
        byte[] packet = new byte[(payload.length + 5)];
        packet[0] = -1;
        packet[1] = -3;
        packet[2] = (byte) (payload.length + 2);
        packet[3] = type;
        // The checksum covers the length byte, the type byte and the payload as sent: it is
        // corrected below once the final payload byte is overwritten.
        byte checksum = (byte) (packet[2] ^ packet[3]);
        for (int index = 0; index < payload.length; index++) {
            packet[index + 4] = payload[index];
            checksum ^= payload[index];
        }
        // the last payload byte is -1 for the first four sends and 0 for the next four, then the pending flags are cleared
        int count = this.packetRepeatCount;
        if (count < 4) {
            packet[(payload.length + 4) - 1] = -1;
        } else if (count >= 4 && count < 8) {
            // With the counter at 8 or more, the last byte keeps the payload's own value, the
            // counter restarts and both send flags drop. From a zero counter this ends the cycle
            // on the ninth packet.
            packet[(payload.length + 4) - 1] = 0;
        } else {
            this.packetRepeatCount = 0;
            this.sendWaypoints = false;
            this.sendHeight = false;
        }
        this.packetRepeatCount++;
        // A payload ending in 5 sent at count 0 shows the correction: the loop XORed in 5 and the
        // slot now holds -1, so XORing 5 and -1 leaves the checksum covering -1.
        checksum ^= payload[payload.length - 1] ^ packet[payload.length + 3];
        packet[payload.length + 4] = (byte) (checksum & 255);
        return packet;
    }

    @Override
    public void initWaypoints(int count) {
        this.waypointData = new byte[((count * 8) + 2)];
        this.waypointData[0] = (byte) count;
    }

    @Override
    public void setModeFlag7() {
        byte[] bits = ByteUtil.byteToBits(this.modeFlags);
        bits[7] = 1;
        this.modeFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setWaypoint(int longitude, int latitude, int height, int speed, int holdTime, int index) {
        byte[] longitudeBytes = ByteUtil.intToBytes(longitude);
        byte[] latitudeBytes = ByteUtil.intToBytes(latitude);
        byte[] waypoints = this.waypointData;
        int offset = index * 8;
        waypoints[offset + 1] = longitudeBytes[0];
        waypoints[offset + 2] = longitudeBytes[1];
        waypoints[offset + 3] = longitudeBytes[2];
        waypoints[offset + 4] = longitudeBytes[3];
        waypoints[offset + 5] = latitudeBytes[0];
        waypoints[offset + 6] = latitudeBytes[1];
        waypoints[offset + 7] = latitudeBytes[2];
        waypoints[offset + 8] = latitudeBytes[3];
    }

    @Override
    public void setCommandFlag3(boolean on) {
        byte[] bits = ByteUtil.byteToBits(this.commandFlags);
        bits[3] = (byte) (on ? 1 : 0);
        this.commandFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setSpeedFlag0(byte value) {
        byte[] bits = ByteUtil.byteToBits(this.speedFlags);
        bits[0] = value;
        this.speedFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setSpeedFlag1() {
        byte[] bits = ByteUtil.byteToBits(this.speedFlags);
        bits[1] = 1;
        this.speedFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setDirection(int x, int y) {
        this.controlFrameEnabled = true;
        this.controlActive = true;
        if (x < 50) {
            this.controlDirection = true;
            setDirectionFlag1(true);
        } else if (x > 50) {
            this.controlDirection = false;
            setDirectionFlag0(true);
        } else {
            this.controlFrameEnabled = false;
            this.controlActive = false;
        }
    }

    @Override
    public void setGotoPoint(int longitude, int latitude, int height, int speed) {
        byte[] longitudeBytes = ByteUtil.intToBytes(longitude);
        byte[] latitudeBytes = ByteUtil.intToBytes(latitude);
        byte[] speedBytes = ByteUtil.shortToBytes(speed);
        byte[] heightBytes = ByteUtil.shortToBytes(height);
        byte[] frame = new byte[19];
        frame[0] = -1;
        frame[1] = -3;
        frame[2] = 16;
        frame[3] = 0;
        frame[4] = longitudeBytes[0];
        frame[5] = longitudeBytes[1];
        frame[6] = longitudeBytes[2];
        frame[7] = longitudeBytes[3];
        frame[8] = latitudeBytes[0];
        frame[9] = latitudeBytes[1];
        frame[10] = latitudeBytes[2];
        frame[11] = latitudeBytes[3];
        frame[12] = speedBytes[1];
        frame[13] = speedBytes[0];
        frame[14] = heightBytes[1];
        frame[15] = heightBytes[0];
        frame[16] = 0;
        frame[17] = 0;
        int checksum = frame[2] ^ frame[3] ^ frame[4] ^ frame[5] ^ frame[6] ^ frame[7] ^ frame[8] ^ frame[9] ^ frame[10];
        int checksum2 = frame[11] ^ checksum ^ frame[12] ^ frame[13] ^ frame[14] ^ frame[15] ^ frame[16];
        frame[18] = (byte) ((byte) (frame[17] ^ checksum2) & 0xff);
        this.gotoPointFrame = frame;
    }

    public void setDirectionFlag0(boolean on) {
        byte[] bits = ByteUtil.byteToBits(this.directionFlags);
        bits[0] = (byte) (on ? 1 : 0);
        this.directionFlags = ByteUtil.bitsToByte(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    @Override
    public void setTargetHeight(int mode, int height, int speed, int longitude, int latitude, int index) {
        this.heightData = new byte[3];
        byte[] heightBytes = ByteUtil.shortToBytes(height);
        this.heightData[0] = heightBytes[1];
        this.heightData[1] = heightBytes[0];
        this.heightData[2] = -1;
    }

    @Override
    public void parseData(byte[] data) {
        if (data == null || data.length < 3 || data[2] < 1) {
            return;
        }
        // Any buffer that passes the first check re-arms the handshake, even when none of its
        // frames turns out valid.
        setHandshakePending(true);
        int offset = 0;
        // The end-of-loop check keeps at least six bytes from offset, so both header reads stay in
        // bounds.
        while (data[offset] == -1 && data[offset + 1] == -2) {
            int typeIndex = offset + 3;
            byte length = data[offset + 2];
            if (length < 1 || data.length <= typeIndex) {
                break;
            }
            Logger.debug("ReceiveDataGps", "Contoso-setPlaneData fun = " + ByteUtil.toUnsignedInt(data[typeIndex]));
            // The checksum byte sits at offset+L+2 and covers bytes offset+2 through offset+L+1,
            // which are the length, type and body. When the buffer ends before the checksum byte,
            // the check is skipped and the frame is still handled.
            int checkEnd = (length & 0xff) + 2;
            int checksumIndex = offset + checkEnd;
            if (data.length > checksumIndex) {
                int checksum = 0;
                for (int index = 2; index < checkEnd; index++) {
                    checksum ^= data[offset + index];
                }
                // XOR of sign-extended bytes stays a sign-extended byte, so the int compares
                // directly. A mismatch is logged, and the frame and the rest of the buffer are dropped.
                if (checksum != data[checksumIndex]) {
                    Logger.debug("ProtocolOfGpsWS", "\u68c0\u9a8c\u9519\u8bef");
                    break;
                } else {
                    Logger.debug("ProtocolOfGpsWS", "\u68c0\u9a8c\u6b63\u786e");
                }
            }
            switch (ByteUtil.toUnsignedInt(data[typeIndex])) {
                case 0: {
                    // Telemetry frame; the buffer must reach offset+34.
                    int lastIndex = offset + 34;
                    if (data.length <= lastIndex) {
                        return;
                    }
                    int voltage = ByteUtil.bytesToInt(data[offset + 4], data[offset + 5]);
                    FlightData flight = this.flightData;
                    // Raw voltage is read as hundredths for flightData and divided by ten for
                    // updateBatteryVoltage, so raw 1180 stores 11.8 and passes 118.0.
                    double voltageValue = voltage;
                    flight.batteryVoltage = voltageValue / 100.0;
                    updateBatteryVoltage(voltageValue / 10.0);
                    this.flightData.rcVoltage = ByteUtil.bytesToInt(data[offset + 6], data[offset + 7]);
                    // Coordinates pass their four bytes to bytesToLong in reverse buffer order and
                    // are divided by 1E07 below, so raw 1234567890 becomes 123.456789.
                    int longitude = (int) ByteUtil.bytesToLong(data[offset + 11], data[offset + 10], data[offset + 9], data[offset + 8]);
                    int latitude = (int) ByteUtil.bytesToLong(data[offset + 15], data[offset + 14], data[offset + 13], data[offset + 12]);
                    this.flightData.satelliteCount = data[offset + 16];
                    this.flightData.satellites = this.flightData.satelliteCount;
                    this.flightData.yaw = ByteUtil.bytesToInt(data[offset + 17], data[offset + 18]);
                    // Integer division drops the tenths here, and the 1.5 factor below truncates
                    // again: raw 257 gives 25 and then 37.
                    int distance = ByteUtil.bytesToInt(data[offset + 19], data[offset + 20]) / 10;
                    // The short cast makes height and vertical speed signed, so a raw value above
                    // 32767 reads negative before division by ten; 65526 becomes -10 and then
                    // -1.0.
                    this.flightData.height = (short) ByteUtil.bytesToShort(data[offset + 22], data[offset + 21]) / 10.0;
                    this.flightData.horizontalSpeed = ByteUtil.bytesToInt(data[offset + 23], data[offset + 24]) / 10.0;
                    this.flightData.verticalSpeed = (short) ByteUtil.bytesToShort(data[offset + 26], data[offset + 25]) / 10.0;
                    this.flightData.pitchAngle = ByteUtil.bytesToInt(data[offset + 27], data[offset + 28]) / 10.0;
                    this.flightData.rollAngle = ByteUtil.bytesToInt(data[offset + 29], data[offset + 30]) / 10.0;
                    this.flightData.yawAngle = ByteUtil.bytesToInt(data[offset + 31], data[offset + 32]) / 10.0;
                    this.flightData.ultrasonicHeight = ByteUtil.bytesToInt(data[offset + 33], data[lastIndex]) / 10.0;

                    this.flightData.latitude = latitude / 1E07;
                    this.flightData.longitude = longitude / 1E07;
                    this.flightData.distance = (int) (distance * 1.5);

                    // onFlightDataUpdated runs once flightData is complete but before the
                    // telemetry setters below.
                    this.channel.onFlightDataUpdated();

                    telemetry.setDistance(this.flightData.distance);
                    telemetry.setHeight(this.flightData.height);
                    telemetry.setVerticalVSpeed(this.flightData.verticalSpeed);
                    telemetry.setHorizontalSpeed(this.flightData.horizontalSpeed);
                    telemetry.setLongitude(this.flightData.longitude);
                    telemetry.setLatitude(this.flightData.latitude);
                    telemetry.setBatVal(this.flightData.batteryVoltage);
                    telemetry.setBatValPer(-1);
                    telemetry.setRoll(-1.0);
                    telemetry.setPitch(-1.0);
                    telemetry.setYaw(this.flightData.yaw);
                    telemetry.setSatellitesNum(this.flightData.satelliteCount);
                    telemetry.setRcVol(this.flightData.rcVoltage);
                    break;
                }
                // Command reply: 1 reports success, and 2 and 3 report a result with true and
                // false as the second argument. Other values, or a null channel, are ignored.
                case 1: {
                    int valueIndex = offset + 4;
                    if (data.length <= valueIndex) {
                        return;
                    } else if (this.channel != null) {
                        if (data[valueIndex] == 1) {
                            this.channel.onCommandSuccess();
                        } else if (data[valueIndex] == 2) {
                            this.channel.onCommandResult(true, true);
                        } else if (data[valueIndex] == 3) {
                            this.channel.onCommandResult(true, false);
                        }
                    }
                    break;
                }
                case 2: {
                    // Status frame of five flag bytes; the buffer must reach offset+8.
                    int lastIndex = offset + 8;
                    if (data.length <= lastIndex) {
                        return;
                    }
                    int statusIndex = offset + 4;
                    byte[] statusBits = ByteUtil.byteToBits(data[statusIndex]);
                    byte[] calibrationBits = ByteUtil.byteToBits(data[offset + 5]);
                    byte[] motorBits = ByteUtil.byteToBits(data[offset + 6]);
                    byte[] initBits = ByteUtil.byteToBits(data[offset + 7]);
                    ByteUtil.byteToBits(data[lastIndex]);
                    // The status byte's callbacks run only when it differs from the last one
                    // stored, so repeated frames raise no events.
                    if (data[statusIndex] != this.flightData.statusByte) {
                        this.flightData.statusByte = data[statusIndex];
                        if (this.flightData.armed != statusBits[7]) {
                            this.flightData.armed = statusBits[7];
                            this.channel.onArmedChanged(this.flightData.armed);
                            if (this.flightData.armed == 1) {
                                ControlStateManager.getInstance().notifyEvent(13);
                            }
                        }
                        if (this.flightData.takenOff != statusBits[6]) {
                            this.flightData.takenOff = statusBits[6];
                            this.channel.onTakeoffChanged(this.flightData.takenOff);
                            if (this.flightData.takenOff == 1) {
                                ControlStateManager.getInstance().notifyEvent(8);
                            }
                        }
                        // XOR of two booleans is a change test here: it is true only when the
                        // stored state and the bit differ.
                        if (this.flightData.gpsFine ^ (statusBits[5] == 1)) {
                            this.flightData.gpsFine = statusBits[5] == 1;
                            this.channel.onGpsFixChanged(this.flightData.gpsFine);
                            if (this.flightData.gpsFine) {
                                ControlStateManager.getInstance().notifyEvent(4);
                            }
                        }
                        if (this.flightData.warningState != statusBits[0]) {
                            this.flightData.warningState = statusBits[0];
                            this.channel.onWarningChanged(this.flightData.warningState);
                            if (this.flightData.warningState == 1) {
                                ControlStateManager.getInstance().notifyEvent(14);
                            }
                        }
                        // Later tests override earlier ones, so slot 1 wins over 2, 2 over 3 and 3
                        // over 4. With slots 4 and 2 set the state is 4, and with none set it is
                        // 0.
                        int flowState = statusBits[4] == 1 ? 2 : 0;
                        if (statusBits[3] == 1) {
                            flowState = 3;
                        }
                        if (statusBits[2] == 1) {
                            flowState = 4;
                        }
                        if (statusBits[1] == 1) {
                            flowState = 1;
                        }
                        byte previousFlowState = this.flightData.flowState;
                        // Entering state 1 posts event 11. Leaving it for any other state posts
                        // event 10, because the else condition holds only when flowState is not 1
                        // and the previous state was 1.
                        if (previousFlowState != flowState) {
                            if (flowState == 1) {
                                ControlStateManager.getInstance().notifyEvent(11);
                            } else if (!(flowState == 1 || previousFlowState != 1)) {
                                ControlStateManager.getInstance().notifyEvent(10);
                            }
                            this.flightData.flowState = (byte) flowState;
                            this.channel.onFlowStateChanged(flowState);
                        }
                        this.channel.refreshStatus(0);
                    }
                    if (this.flightData.accelCalibrating != calibrationBits[7]) {
                        this.flightData.accelCalibrating = calibrationBits[7];
                        this.channel.onAccelCalibrationChanged(this.flightData.accelCalibrating);
                        if (this.flightData.accelCalibrating == 1) {
                            telemetry.setInsCalib("加速度计正在校准");
                        } else {
                            telemetry.setInsCalib("加速度计校准结束");
                        }
                        this.channel.refreshStatus(0);
                    }
                    // With both compass slots set and a stored value of 0, both branches run in
                    // one frame and the value ends at 2.
                    if (calibrationBits[6] == 1 || calibrationBits[5] == 1) {
                        if (calibrationBits[6] == 1 && this.flightData.compassCalibration != 1) {
                            this.flightData.compassCalibration = 1;
                            this.channel.showMessage(R.string.gps_cali_compass_x);
                            this.channel.onCompassCalibrationChanged(1, 1, -1);
                            telemetry.setMagXYCalib("罗盘XY正在校准");
                        }
                        if (calibrationBits[5] == 1 && this.flightData.compassCalibration != 2) {
                            this.flightData.compassCalibration = 2;
                            this.channel.showMessage(R.string.gps_cali_compass_y);
                            this.channel.onCompassCalibrationChanged(1, 2, -1);
                            telemetry.setMagZCalib("罗盘Z正在校准");
                        }
                    } else {
                        if (this.flightData.compassCalibration != 0) {
                            this.flightData.compassCalibration = 0;
                            this.channel.onCompassCalibrationChanged(0, 0, -1);
                        }
                        telemetry.setMagZCalib("罗盘校准结束");
                    }
                    if (this.flightData.rcError != calibrationBits[4]) {
                        this.flightData.rcError = calibrationBits[4];
                        this.channel.onRcErrorChanged(this.flightData.rcError);
                        this.channel.refreshStatus(0);
                    }
                    if (calibrationBits[3] == 1) {
                        if (this.flightData.gpsMode != 1) {
                            this.flightData.gpsMode = 1;
                            this.channel.onGpsModeChanged(1);
                        }
                    } else if (this.flightData.gpsMode != 2) {
                        this.flightData.gpsMode = 2;
                        this.channel.onGpsModeChanged(2);
                    }
                    if (this.flightData.headlessMode ^ (calibrationBits[1] == 1)) {
                        this.flightData.headlessMode = calibrationBits[1] == 1;
                        this.channel.onHeadlessModeChanged(this.flightData.headlessMode);
                    }
                    if (this.flightData.emergencyStop != calibrationBits[0]) {
                        this.flightData.emergencyStop = calibrationBits[0];
                        this.channel.refreshStatus(0);
                    }
                    this.flightData.rcSpeed = motorBits[7];
                    if (this.flightData.lowBattery != motorBits[6]) {
                        this.flightData.lowBattery = motorBits[6];
                        this.channel.onLowBatteryChanged(this.flightData.lowBattery);
                        if (this.flightData.lowBattery == 1) {
                            ControlStateManager.getInstance().notifyEvent(6);
                        }
                    }
                    // Type 3 frames also write useDefaultTrim, and buildSendData uses whichever
                    // arrived last to choose the trim frame body.
                    this.flightData.useDefaultTrim = motorBits[5] == 1;
                    // Init slots read 0 as healthy, so each of these fields holds 1 when its bit
                    // is clear.
                    this.flightData.insInitOk = (byte) (initBits[7] == 0 ? 1 : 0);
                    this.flightData.baroInitOk = (byte) (initBits[6] == 0 ? 1 : 0);
                    this.flightData.gpsInitOk = (byte) (initBits[5] == 0 ? 1 : 0);
                    this.flightData.magError = (byte) (initBits[4] == 0 ? 1 : 0);
                    // Both fields are overwritten from the fifth byte after the change checks
                    // above have used them, so the next frame's comparisons start from these
                    // values.
                    this.flightData.accelCalibrating = (byte) (data[lastIndex] >> 6);
                    this.flightData.compassCalibration = (byte) (data[lastIndex] >> 4 & 3);
                    telemetry.setArmed(this.flightData.armed);
                    telemetry.setTakeoff(this.flightData.takenOff);
                    telemetry.setGpsFine(statusBits[5]);
                    telemetry.setFlowInitOk(this.flightData.flowState);
                    telemetry.setRcErr(this.flightData.rcError);
                    if (this.flightData.gpsMode == 1) {
                        telemetry.setGpsMode("GPS定点模式");
                    } else if (this.flightData.gpsMode == 2) {
                        telemetry.setGpsMode("室内模式");
                    }
                    telemetry.setHeadnessMode(this.flightData.headlessMode);
                    telemetry.setElseStatu("急停状态" + ((int) this.flightData.emergencyStop));
                    telemetry.setLowBat(this.flightData.lowBattery);
                    telemetry.setInsInitOk(this.flightData.insInitOk);
                    telemetry.setBaroInitOk(this.flightData.baroInitOk);
                    telemetry.setGpsInitOk(this.flightData.gpsInitOk);
                    telemetry.setMagErr(this.flightData.magError);
                    telemetry.setGpsQuality(initBits[2]);
                    telemetry.setRcSpeed(this.flightData.rcSpeed);
                    telemetry.setCurrOver("前左电机" + ((int) motorBits[4]) + "-前右电机" + ((int) motorBits[3]) + "-后右电机" + ((int) motorBits[2]) + "-后左电机" + ((int) motorBits[1]));
                    break;
                }
                case 3: {
                    // RC signal frame; the buffer must reach offset+7. Values are masked to
                    // 0..255, and a last byte of 255 selects the default trims.
                    int lastIndex = offset + 7;
                    if (data.length <= lastIndex) {
                        return;
                    }
                    Logger.debug("遥控信号 -03", ByteUtil.toHexString(data));
                    this.flightData.rcRoll = data[offset + 4] & 255;
                    this.flightData.rcPitch = data[offset + 5] & 255;
                    this.flightData.rcYaw = data[offset + 6] & 255;
                    this.flightData.useDefaultTrim = (data[lastIndex] & 255) == 255;
                    this.channel.onRcSignalChanged(this.flightData.rcRoll, this.flightData.rcPitch, this.flightData.rcYaw);
                    break;
                }
                case 4:
                    Logger.debug("遥控信号 -04", ByteUtil.toHexString(data));
                    break;
                case 5: {
                    // A value of 1 stops trim frames. Any other value stops the reset frame and
                    // starts trim frames.
                    int valueIndex = offset + 4;
                    if (data.length <= valueIndex) {
                        return;
                    } else if (data[valueIndex] == 1) {
                        this.trimFrameEnabled = false;
                    } else {
                        setResetPending(false);
                        this.trimFrameEnabled = true;
                    }
                    break;
                }
                case 6: {
                    if (data.length <= offset + 5) {
                        return;
                    }
                    byte firstValue = data[offset + 4];
                    byte secondValue = data[offset + 5];
                    break;
                }
                default:
                    break;
            }
            // Steps past this frame's L+3 bytes; the walk ends when fewer than six bytes are left.
            offset = offset + length + 3;
            if (data.length <= offset + 5) {
                break;
            }
        }
    }

    @Override
    public void release() {
    }

    // The screen's jobs. Pulses cleared by clearCommandFlags: commandFlags 0x80 take-off, 0x40 land,
    // 0x20 stop, 0x10 headless toggle; modeFlags 0x04 GPS mode, 0x02 accelerometer and 0x01 compass
    // calibration.

    /** The frame has no throttle byte; the trims go out in the trim frame, not on the sticks. */
    @Override
    protected void applySticks() {
        // Each channel is cast to its low byte, which buildStickFrame then reads as unsigned
        // before halving.
        rollStick = (byte) channels[0];
        pitchStick = (byte) channels[1];
        yawStick = (byte) channels[3];
    }

    @Override
    public void takeOff() {
        setCommandFlag0();
    }

    @Override
    public void land() {
        setCommandFlag1();
    }

    @Override
    public void emergencyStop() {
        setCommandFlag2();
    }

    @Override
    public void setHeadless(boolean headless) {
        setCommandFlag3(true);
    }

    @Override
    public void calibrate() {
        setModeFlag7();
    }

    @Override
    public void calibrateInertial() {
        setModeFlag6();
    }

    @Override
    public void setStatusBit5(boolean on) {
        setModeFlag5(on);
    }

    @Override
    public void resetCommands() {
        clearCommandFlags();
    }

    /** This protocol has no cancel command: the follow and mission frames stop going out. */
    @Override
    public void cancelAutoFlight() {
        followMode = false;
        setSendGotoPoint(false);
        sendWaypoints = false;
        sendHeight = false;
    }

    @Override
    public void setFlyMode(byte mode) {
        setSpeedFlag0(mode);
    }

    @Override
    public void setGimbal(int pitch, int value) {
        // pitch becomes the x that setDirection compares with 50.
        setDirection(pitch, value);
    }

    @Override
    public void setSpeed(int speed) {
        super.setSpeed(speed);
        // Only the low byte is kept for the stick frame, so 300 goes out as 44.
        speedLevel = (byte) speed;
    }

    @Override
    public void sendFollow(boolean send) {
        // Stops goto sends only while follow mode is off; with it on, sendPhoneLocation decides
        // whether they run.
        if (!followMode) {
            setSendGotoPoint(false);
        }
    }

    @Override
    public boolean isFollowActive() {
        return followMode;
    }

    /** Each location restarts the goto frame's run of sends while follow me is on. */
    @Override
    public void sendPhoneLocation(int lat, int lon, int height, int speed) {
        setGotoPoint(lat, lon, height, speed);
        // followMode decides whether the new frame goes out; with follow mode off, any goto sends
        // already running stop as well.
        setSendGotoPoint(followMode);
    }

    @Override
    public void setWaypointCount(int count) {
        initWaypoints(count);
    }

    @Override
    public void buildJoystickPacket(int lat, int lon, int a, int b, int c, int index) {
        setWaypoint(lat, lon, a, b, c, index);
    }

    @Override
    public void setWaypointRunFlag(boolean on) {
        requestWaypointFrame(on);
    }

    @Override
    public void buildTrimPacket(int a, int b, int c, int lat, int lon, int d) {
        setTargetHeight(a, b, c, lat, lon, d);
    }

    @Override
    public void setSurroundFlag(boolean on) {
        requestHeightFrame(on);
    }
}
