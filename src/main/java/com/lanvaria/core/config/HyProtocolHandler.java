/*
 * Encodes control frames for a drone link and decodes the telemetry frames that come back. Each
 * outgoing frame built here starts with 0x68, a command byte and a payload length, and ends with
 * an XOR of its bytes from index 1 up to the checksum. buildOutgoingPacket assembles these frames
 * from the shared status bytes (statusA, statusB, statusC, modeA, modeB) and from the mission
 * buffers that the command methods and the build*Packet methods fill in. Incoming frames start
 * with 0x58, and parseMessage routes them on their command byte to parsers that write flightData,
 * push values to view and report changes through channel. Most command methods only set bits that
 * stay in the status bytes until resetState or clearFlags clears them, so the request goes out in
 * every packet built until then.
 */
package com.lanvaria.core.config;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.util.ByteUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.Logger;

public class HyProtocolHandler extends BaseProtocol {
    /**
     * Set by requestSend and cleared by resetState. It is passed to buildStatusPacket on every
     * call of buildOutgoingPacket.
     */
    public boolean sendFlag = false;

    /**
     * Read only by buildStatePacket through packAxisSettings. With both at 32, frame7 becomes 0x20
     * and the low nibble of statusA becomes 8, which is 32 >> 2.
     */
    private int axisX = 32;
    private int axisY = 32;
    /**
     * Packed into bytes 12–15 of the state frame as fields up to 12 bits wide. See
     * buildStatePacket for how the bits are spread.
     */
    private int ctrlX = 0;
    private int ctrlY = 0;
    private int ctrlZ = 0;
    public String hardwareCode = "42411680";
    /**
     * Checksum counters used by parseMessage. While retryCount is in 0–9, each check raises
     * retryCount, and errorCount goes up on a mismatch and down on a match. After that, errorCount
     * decides whether a mismatching frame is dropped.
     */
    private int errorCount = 0;
    private int retryCount = 0;
    /**
     * Only the timeout runnables below set these, and they set them to true. handleRecordParams
     * reads them to choose between a held record command and a pulse.
     */
    private boolean param1Continuous;
    private boolean param2Continuous = false;
    /**
     * The last record bits seen by handleRecordParams. They start at 0, so the first frame that
     * carries a 1 counts as a change.
     */
    private int lastParam2Value = 0;
    private int lastParam1Value = 0;
    /**
     * handleRecordParams sets one of these for the first record channel that changes. No method in
     * this class clears them, and each one blocks the other channel's branch.
     */
    private boolean param2Pending = false;
    private boolean param1Pending = false;
    /**
     * Raised by the constructor. The 0x9A, 0x8A and 0xFE frames lower it.
     */
    private boolean initPending = false;
    /**
     * Set through setWaypointCount. A 0x84 frame compares its reported index against this count to
     * choose between reporting a reached waypoint and ending the mission.
     */
    private int waypointCount;
    /**
     * True while statusC carries a non-centre flight-mode pair written by updateHoverState.
     * buildStatePacket sends that pair in one frame and then recentres it.
     */
    private boolean stickOffset = false;
    /**
     * handleRecordParams posts this with a 3000 ms delay when param1 rises to 1, and removes it if
     * the bit drops first. If it runs, later param1 edges are handled as held commands instead of
     * pulses.
     */
    private Runnable param1Timeout = new Runnable() {
        public void run() {
            param1Continuous = true;
        }
    };
    /**
     * Same as the param1 timeout, but with a 2000 ms delay for param2.
     */
    private Runnable param2Timeout = new Runnable() {
        public void run() {
            param2Continuous = true;
        }
    };

    /**
     * The handler starts with started, waitingAck and initPending raised. A 0x9A frame, or an 0x8A
     * frame of at least 16 bytes, clears waitingAck.
     */
    public HyProtocolHandler(CommChannel channel) {
        super(channel);
        started = true;
        waitingAck = true;
        initPending = true;
    }

    // Packs the stored axis values into frame7 and the low nibble of statusA; the arguments are not used.
    public void packAxisSettings(int x, int y) {
        // axisX keeps its low six bits and axisY bits 0–1 fill the top two bits. For 32 and 32 the
        // result is 32 | (2048 & 0xC0) = 0x20.
        frame7 = (byte) (((axisX & 0x3F) | ((axisY << 6) & 0xC0)));
        // The 0xF0 mask keeps the upper four bits of statusA and replaces only the lower four,
        // here with bits 2–5 of axisY.
        statusA = (byte) ((statusA & 0xF0) | (axisY >> 2 & 0xF));
    }

    /**
     * Fills waypointBytes with one 16-byte frame: command 0x04 and payload length 12. The payload
     * holds pitch and then roll, four bytes each, taken from index 3 down to 0 of intToBytes. It
     * is followed by the packed yaw, speed and ang_rate bytes, with throttle in byte 14.
     * waypointBytes must have at least 16 entries. buildOutgoingPacket puts this frame first on
     * split builds while hasWaypoint is set.
     */
    @Override
    public void buildJoystickPacket(int roll, int pitch, int yaw, int throttle, int ang_rate, int speed) {
        waypointBytes[0] = (byte) 0x68;
        waypointBytes[1] = (byte) 0x04;
        waypointBytes[2] = (byte) 0x0c;
        byte[] p1 = ByteUtil.intToBytes(roll);
        byte[] p2 = ByteUtil.intToBytes(pitch);
        waypointBytes[3] = p2[3];
        waypointBytes[4] = p2[2];
        waypointBytes[5] = p2[1];
        waypointBytes[6] = p2[0];
        waypointBytes[7] = p1[3];
        waypointBytes[8] = p1[2];
        waypointBytes[9] = p1[1];
        waypointBytes[10] = p1[0];
        // yaw × 10 is a 12-bit field. Bits 0–2 go into the top of byte 11, bits 3–10 into byte 12
        // and bit 11 into byte 13. For yaw 90, 900 = 0x384 gives byte 11 = 0x80 | (speed & 0x1F),
        // byte 12 = 0x70 and a 0 bit in byte 13.
        waypointBytes[11] = (byte) (((yaw * 10) << 5) & 0xE0 | speed & 0x1F);
        waypointBytes[12] = (byte) ((yaw * 10) >> 3 & 0xFF);
        // The 0xFE mask frees bit 0 of byte 13 for yaw's bit 11, so only the upper seven bits of
        // ang_rate × 10 survive. ang_rate 5 gives 50 = 0x32.
        waypointBytes[13] = (byte) (((ang_rate * 10) & 0xFE) | (((yaw * 10) >> 11) & 1));
        // throttle is cast straight to a byte, so only its low eight bits are sent.
        waypointBytes[14] = (byte) throttle;
        // XOR of every byte after the 0x68 header, written into the last slot.
        waypointBytes[15] = (byte) (waypointBytes[1] ^ waypointBytes[2] ^ waypointBytes[3] ^ waypointBytes[4] ^ waypointBytes[5] ^ waypointBytes[6] ^ waypointBytes[7] ^ waypointBytes[8] ^ waypointBytes[9] ^ waypointBytes[10] ^ waypointBytes[11] ^ waypointBytes[12] ^ waypointBytes[13] ^ waypointBytes[14]);
    }

    /**
     * Fills paramBytes with command 0x02 and payload length 8. param1's four bytes come first,
     * then param0's, each reversed from intToBytes. sendPhoneLocation passes lat as param0 and lon
     * as param1, so the longitude goes first on the wire.
     */
    @Override
    public void buildParamPacket(int param0, int param1, int param2, int param3) {
        paramBytes[0] = (byte) 0x68;
        paramBytes[1] = (byte) 0x02;
        paramBytes[2] = (byte) 0x08;
        byte[] p0 = ByteUtil.intToBytes(param1);
        byte[] p1 = ByteUtil.intToBytes(param0);
        paramBytes[3] = p0[3];
        paramBytes[4] = p0[2];
        paramBytes[5] = p0[1];
        paramBytes[6] = p0[0];
        paramBytes[7] = p1[3];
        paramBytes[8] = p1[2];
        paramBytes[9] = p1[1];
        paramBytes[10] = p1[0];
        byte sum = 0;
        // The loop runs from index 1 to paramBytes.length - 2, and the result is stored at index
        // 11. With a 12-entry buffer it covers bytes 1–10.
        for (int i = 1; i < paramBytes.length - 1; i++) {
            sum ^= paramBytes[i];
        }
        paramBytes[11] = (byte) (sum & 0xFF);
    }

    /**
     * This builds the surround frame: trim4 then trim3 as four reversed bytes each, trim2 × 10 in
     * byte 11, then trim0 × 10, trim1 × 10 and a 3-bit trim5 packed into bytes 12–14. The checksum
     * lands at index 15 only when surroundBytes is 16 bytes long.
     */
    @Override
    public void buildTrimPacket(int trim0, int trim1, int trim2, int trim3, int trim4, int trim5) {
        surroundBytes[0] = (byte) 0x68;
        surroundBytes[1] = (byte) 0x03;
        surroundBytes[2] = (byte) 0x0c;
        byte[] c0 = ByteUtil.intToBytes(trim3);
        byte[] c1 = ByteUtil.intToBytes(trim4);
        surroundBytes[3] = c1[3];
        surroundBytes[4] = c1[2];
        surroundBytes[5] = c1[1];
        surroundBytes[6] = c1[0];
        surroundBytes[7] = c0[3];
        surroundBytes[8] = c0[2];
        surroundBytes[9] = c0[1];
        surroundBytes[10] = c0[0];
        // The value is cast to a byte without a mask, so only the low eight bits of trim2 × 10
        // survive. trim2 30 gives 300, which is sent as 44.
        surroundBytes[11] = (byte) ((trim2 * 10));
        surroundBytes[12] = (byte) ((trim0 * 10) & 0xFF);
        // Byte 13 holds bits 8–11 of trim0 × 10 in its low nibble and bits 0–3 of trim1 × 10 in
        // its high nibble. trim0 20 gives 200 = 0xC8, which fits entirely in byte 12 and leaves a
        // 0 nibble here. trim1 30 gives 300 = 0x12C, whose low nibble 0xC becomes 0xC0.
        surroundBytes[13] = (byte) (((trim1 * 10) << 4) & 0xF0 | (trim0 * 10) >> 8 & 0xF);
        // Byte 14 holds bits 4–8 of trim1 × 10 (300 >> 4 = 18 = 0x12) below trim5's three bits. So
        // trim1 × 10 fits in 9 bits, up to 511, and trim5 in 0–7.
        surroundBytes[14] = (byte) ((trim5 << 5) & 0xE0 | ((trim1 * 10) >> 4) & 0x1F);
        byte sum = 0;
        for (int i = 1; i < surroundBytes.length - 1; i++) {
            sum ^= surroundBytes[i];
        }
        surroundBytes[15] = sum;
    }

    /**
     * distanceLongMode and batteryFrame9C are set by the 8F and 9C parsers, and batteryFrame8F is
     * set by parseBatteryFrame8F.
     */
    boolean distanceLongMode = false;
    boolean batteryFrame8F = false;
    boolean batteryFrame9C = false;

    /**
     * Handles a received buffer whose first frame has this layout: 0x58, command, payload length
     * len, len payload bytes, then an XOR checksum at index 3 + len, for 4 + len bytes in all.
     * After the command is handled, a further 0x58 frame directly after it is parsed by a
     * recursive call on a copy of the rest of the buffer. Each case checks a minimum buffer length
     * before reading its fixed offsets, and leaves the frame unparsed when the buffer is shorter.
     */
    @Override
    public void parseMessage(byte[] messageBuffer) {
        int header = messageBuffer[0] & 0xFF;
        // Any other first byte ends the whole call, including any frames later in the buffer.
        if (header != 0x58) {
            return;
        }
        int len = messageBuffer[2] & 0xFF;
        // The checksum is checked only when the buffer reaches index 3 + len. For len 14 that
        // needs 18 bytes: bytes 1–16 are XORed and compared with byte 17.
        if (messageBuffer.length > 4 + len - 1) {
            int checksum = 0;
            for (int i = 1; i < 4 + len - 1; i++) {
                checksum = (checksum ^ messageBuffer[i]);
            }
            if (checksum != messageBuffer[4 + len - 1]) {
                // While retryCount is in 0–9, a mismatch raises both counters and the frame is
                // still handled. Once ten checks have run, a mismatch drops the frame only while
                // errorCount is under 5. In every other case the frame goes on to the switch.
                if (retryCount >= 10 || retryCount < 0) {
                    if (errorCount < 5) {
                        return;
                    }
                } else {
                    retryCount += 1;
                    errorCount += 1;
                }
            } else if (retryCount < 10 && retryCount >= 0) {
                retryCount += 1;
                errorCount -= 1;
            }
        }
        // The command byte is read unsigned, so the cases are written in decimal: 132 is 0x84, 139
        // is 0x8B, 154 is 0x9A, and so on.
        int command = ByteUtil.toUnsigned(messageBuffer[1]);
        switch (command) {
            case 132: {
                channel.showMessage(R.string.gps_waypoint);
                // Byte 3 is read as a signed value and 1 is added. With waypointCount 5, index 3
                // reports waypoint 4, while index 4 gives 5 and ends the mission. Ending turns off
                // the waypoint frame, sets the end bit in statusC and reports mission state 2.
                int current = messageBuffer[3] + 1;
                if (current < waypointCount) {
                    channel.onWaypointReached(current);
                } else {
                    hasWaypoint = false;
                    setWaypointRunFlag(false);
                    channel.onMissionState(2);
                }
                break;
            }
            // 0x83 ends a surround mission the same way. It stops appending the surround frame,
            // sets statusC index 7 and reports state 2.
            case 131:
                channel.showMessage(R.string.gps_surround);
                hasSurround = false;
                setSurroundFlag(false);
                channel.onMissionState(2);
                break;
            case 139: {
                // For an 0x8B frame the payload length selects the layout. Length 14 needs at
                // least 18 bytes and length 11 needs at least 14. Any other length is ignored.
                if (messageBuffer[2] == 14) {
                    if (messageBuffer.length >= 18) {
                        parseStatusFrame(messageBuffer);
                    }
                    break;
                }
                if (messageBuffer[2] == 11 && messageBuffer.length >= 14) {
                    parseStatusFrameAlt(messageBuffer);
                    break;
                }
                break;
            }
            case 154:
                // Both flags are cleared even when the frame is too short for the limits to be
                // parsed.
                waitingAck = false;
                initPending = false;
                if (messageBuffer.length >= 32) {
                    parseSensorFrame(messageBuffer);
                }
                {
                    String text = "9A= ";
                    Logger.debug("ProtocolOfGpsHY", text);
                }
                break;
            case 138:
                // Only a frame of at least 16 bytes counts as the reply. Bytes 11–14 carry the
                // limits, and bytes 3–10 are logged as text in the platform's default charset.
                if (messageBuffer.length >= 16) {
                    waitingAck = false;
                    handshakePending = false;
                    initPending = false;
                    parseWaypointFrame(messageBuffer[11], messageBuffer[12], messageBuffer[13], messageBuffer[14]);
                    byte[] nameRaw1 = new byte[8];
                    System.arraycopy(messageBuffer, 3, nameRaw1, 0, 8);
                    String text = new StringBuilder().append("8A-name= ").append(new String(nameRaw1)).toString();
                    Logger.debug("ProtocolOfGpsHY", text);
                }
                break;
            case 142:
                // The 0x8E, 0x8F and 0x9C frames share their first bytes' layout. Each needs its
                // own minimum length before its parser runs.
                if (messageBuffer.length >= 8) {
                    parseBatteryFrame8E(messageBuffer);
                }
                break;
            case 143:
                if (messageBuffer.length >= 12) {
                    parseBatteryFrame8F(messageBuffer);
                }
                break;
            case 156:
                if (messageBuffer.length >= 16) {
                    parseBatteryFrame9C(messageBuffer);
                }
                break;
            case 140:
                if (messageBuffer.length >= 17) {
                    parseLocationFrame(messageBuffer);
                }
                break;
            case 170:
                // Four 12-byte text fields start at bytes 3, 15, 27 and 39. Reusing one scratch
                // array is fine because each new String copies the bytes before the next arraycopy
                // overwrites them.
                if (messageBuffer.length >= 52) {
                    byte[] ver1 = new byte[12];
                    System.arraycopy(messageBuffer, 3, ver1, 0, 12);
                    flightData.uavUUID = new String(ver1);
                    System.arraycopy(messageBuffer, 15, ver1, 0, 12);
                    flightData.rcName = new String(ver1);
                    System.arraycopy(messageBuffer, 27, ver1, 0, 12);
                    flightData.rcVersion = new String(ver1);
                    System.arraycopy(messageBuffer, 39, ver1, 0, 12);
                    flightData.rcUUID = new String(ver1);
                    String info = "AA-uavUUID= " + flightData.uavUUID + " ,rcName= " + flightData.rcName + " ,rcVersion= " + flightData.rcVersion + " ,rcUUID= " + flightData.rcUUID;
                    Logger.debug("ProtocolOfGpsHY", info);
                }
                break;
            case 253:
                if (messageBuffer.length >= 8) {
                    ByteUtil.readInt32(messageBuffer[3], messageBuffer[4], messageBuffer[5], messageBuffer[6]);
                }
                break;
            case 254:
                // Cleared before the length check, so even a short 0xFE frame ends the pending
                // init. A full frame stores the name and version and reports mode -1.
                initPending = false;
                if (messageBuffer.length >= 29) {
                    byte[] ver2 = new byte[12];
                    System.arraycopy(messageBuffer, 3, ver2, 0, 12);
                    flightData.uavName = new String(ver2);
                    System.arraycopy(messageBuffer, 15, ver2, 0, 12);
                    flightData.uavVersion = new String(ver2);
                    byte buildB = messageBuffer[27];
                    channel.onModeChanged(-1);
                }
                break;
            case 252:
                // Same fields as 0xFE, but at least 30 bytes are required and initPending is left
                // as it is.
                if (messageBuffer.length >= 30) {
                    byte[] ver3 = new byte[12];
                    System.arraycopy(messageBuffer, 3, ver3, 0, 12);
                    flightData.uavName = new String(ver3);
                    System.arraycopy(messageBuffer, 15, ver3, 0, 12);
                    flightData.uavVersion = new String(ver3);
                    byte buildB = messageBuffer[27];
                    byte buildB2 = messageBuffer[28];
                    channel.onModeChanged(-1);
                }
                break;
            default:
                break;
        }
        // A further frame may follow in the same buffer.
        int next = 4 + len;
        // The next frame is parsed only if at least three bytes follow the current one and the
        // next byte is 0x58. For two 18-byte frames in a 36-byte buffer, next is 18 and 36 > 20
        // holds.
        if (messageBuffer.length > 2 + next && messageBuffer[next] == 0x58) {
            int remain = messageBuffer.length - next;
            byte[] sub = new byte[remain];
            int lenNext = 4 + (messageBuffer[next + 2] & 0xFF);
            // A trailing frame whose 4 + length runs past the end of the buffer is dropped instead
            // of parsed.
            if (lenNext > remain) {
                return;
            }
            // The copy starts at the next header, so the recursive call sees that frame at index 0
            // and can recurse again for a third frame.
            System.arraycopy(messageBuffer, next, sub, 0, remain);
            parseMessage(sub);
        }
    }

    /**
     * Alternates between two packet shapes on buildSplit. A split build returns the waypoint frame
     * (if hasWaypoint), the surround frame (if hasSurround), the state frame and the status frame,
     * in that order. The other shape returns the state frame alone, with the param frame in front
     * when hasPendingParam and surroundCmd are both set. Both frames are rebuilt on every call, so
     * buildStatePacket's side effects happen even when the status frame is not sent.
     */
    @Override
    public byte[] buildOutgoingPacket() {
        byte[] result;
        byte[] front = buildStatePacket();
        byte[] back = buildStatusPacket(sendFlag);
        if (buildSplit) {
            buildSplit = false;
            byte[] surroundPart = new byte[0];
            byte[] waypointPart = new byte[0];
            byte[] padding = new byte[0];
            byte[] reserved = new byte[0];
            if (hasSurround) {
                surroundPart = surroundBytes;
            }
            if (hasWaypoint) {
                waypointPart = waypointBytes;
            }

            byte[] frontPad = padding;
            byte[] middle = reserved;
            // With 16-byte mission buffers and both missions active, the packet is 16 + 16 + 17 +
            // 12 = 61 bytes. Without missions it is 29 bytes.
            result = new byte[front.length + surroundPart.length + waypointPart.length + middle.length + padding.length + back.length];
            System.arraycopy(waypointPart, 0, result, 0, waypointPart.length);
            System.arraycopy(surroundPart, 0, result, waypointPart.length, surroundPart.length);
            System.arraycopy(front, 0, result, waypointPart.length + surroundPart.length, front.length);
            System.arraycopy(middle, 0, result, waypointPart.length + surroundPart.length + front.length, middle.length);
            System.arraycopy(frontPad, 0, result, waypointPart.length + surroundPart.length + front.length + middle.length, frontPad.length);
            System.arraycopy(back, 0, result, waypointPart.length + surroundPart.length + front.length + middle.length + frontPad.length, back.length);
        } else {
            // hasPendingParam turns true on a non-split build that sends nothing and false on one
            // that sends. With surroundCmd held, the cycle is send, split, skip, split, send, so
            // the param frame goes out in one packet of four.
            if (hasPendingParam && surroundCmd) {
                hasPendingParam = false;
                byte[] paramOut = new byte[front.length + paramBytes.length];
                System.arraycopy(paramBytes, 0, paramOut, 0, paramBytes.length);
                System.arraycopy(front, 0, paramOut, paramBytes.length, front.length);
                front = paramOut;
            } else {
                hasPendingParam = true;
            }
            // The next call takes the split branch.
            buildSplit = true;
            result = front;
        }
        return result;
    }

    /**
     * Builds the 17-byte state frame: command 0x01, payload length 13. Bytes 3–6 hold the stick
     * bytes from applySticks, then come frame7 and statusA as refreshed by packAxisSettings, then
     * statusB, statusC, frame11 and the three ctrl fields. Bytes 1–15 are XORed into byte 16.
     */
    private byte[] buildStatePacket() {
        packAxisSettings(axisX, axisY);
        byte[] output = new byte[17];
        output[0] = (byte) 0x68;
        output[1] = (byte) 0x01;
        output[2] = (byte) 0x0d;
        output[3] = frame3;
        output[4] = frame4;
        output[5] = frame5;
        output[6] = frame6;
        output[7] = frame7;
        output[8] = statusA;
        output[9] = statusB;
        output[10] = statusC;
        int rx = ctrlX;
        int ry = ctrlY;
        int rz = ctrlZ;
        output[11] = frame11;
        // rx supplies bits 3–11 to byte 12 and bit 0 of byte 13. ry's bits 0–6 fill the upper
        // seven bits of byte 13 and bits 7–11 fill the low five of byte 14. rz's bits 0–2 fill the
        // top of byte 14 and bits 3–10 fill byte 15.
        output[12] = (byte) (rx >> 3 & 0xFF);
        output[13] = (byte) (rx >> 11 & 1 | ry << 1 & 0xFE);
        output[14] = (byte) (rz << 5 & 0xE0 | ry >> 7 & 0x1F);
        output[15] = (byte) (rz >> 3 & 0xFF);
        byte checksum = 0;
        for (int i = 1; i < output.length - 1; i++) {
            checksum = (byte) (checksum ^ output[i]);
        }
        output[16] = (byte) (checksum & 0xFF);
        // The flight-mode pair set by updateHoverState is already copied into byte 10.
        // updateHoverState(50, 1) then clears the pair and stickOffset, so each offset is sent in
        // exactly one state frame unless it is set again.
        if (stickOffset) {
            updateHoverState(50, 1);
        }
        return output;
    }

    /**
     * Builds a 12-byte frame: command 0x0B, payload length 8, modeA and modeB in bytes 3–4, six
     * zero bytes, and the XOR of bytes 1–10 in byte 11.
     */
    private byte[] buildStatusPacket(boolean flag) {
        byte[] status = new byte[12];
        status[0] = (byte) 0x68;
        status[1] = (byte) 0x0B;
        status[2] = (byte) 0x08;
        status[3] = modeA;
        status[4] = modeB;
        status[5] = 0;
        status[6] = 0;
        status[7] = 0;
        status[8] = 0;
        status[9] = 0;
        status[10] = 0;
        byte checksum = 0;
        for (int i = 1; i < status.length - 1; i++) {
            checksum = (byte) (checksum ^ status[i]);
        }
        status[11] = (byte) (checksum & 0xFF);
        return status;
    }

    /**
     * Writes a two-bit choice into indices 0 and 1 of statusC, as indexed by ByteUtil.toBits. Type
     * 0 clears both, 1 sets only index 1 and 2 sets only index 0. Any other type writes statusC
     * back unchanged, and the other six bits are always kept.
     */
    private void setFlightModeBits(int type) {
        byte[] bits = ByteUtil.toBits(statusC);
        if (type == 0) {
            bits[1] = 0;
            bits[0] = 0;
        } else if (type == 1) {
            bits[1] = 1;
            bits[0] = 0;
        } else if (type == 2) {
            bits[1] = 0;
            bits[0] = 1;
        }
        statusC = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 7, which takeOff uses. statusB stays as it is until resetState or
     * clearFlags zeroes it, so every state frame until then carries the bit.
     */
    @Override
    public void setStatusBit7() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[7] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 6, which land uses. Like the other statusB bits, it is cleared only by
     * resetState or clearFlags.
     */
    @Override
    public void setStatusBit6Pending() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[6] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets index 1 of statusA, not of statusB. setStatusBits12(false) clears this same bit.
     */
    @Override
    public void setStatusBit6() {
        byte[] bits = ByteUtil.toBits(statusA);
        bits[1] = 1;
        statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets or clears modeA index 1, which setNoviceMode drives. The bit travels in the status
     * frame, and resetState leaves it alone.
     */
    @Override
    public void setModeBit1(boolean enabled) {
        byte[] bits = ByteUtil.toBits(modeA);
        if (enabled) {
            bits[1] = 1;
        } else {
            bits[1] = 0;
        }
        modeA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets or clears modeA index 0, which setObstacleAvoidance drives. resetState keeps it.
     */
    @Override
    public void setModeBit0(boolean enabled) {
        byte[] bits = ByteUtil.toBits(modeA);
        if (enabled) {
            bits[0] = 1;
        } else {
            bits[0] = 0;
        }
        modeA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 2, which calibrateInertial uses.
     */
    @Override
    public void setStatusBit2() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[2] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 3, which setHeadless uses.
     */
    @Override
    public void setStatusBit3() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[3] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 4, which emergencyStop uses.
     */
    @Override
    public void setStatusBit4() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[4] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 1, which calibrate uses.
     */
    @Override
    public void setStatusBitR1() {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[1] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets or clears statusA indices 1 and 2 together, which setTracking drives. resetState keeps
     * them.
     */
    @Override
    public void setStatusBits12(boolean enabled) {
        byte[] bits = ByteUtil.toBits(statusA);
        if (enabled) {
            bits[2] = 1;
            bits[1] = 1;
        } else {
            bits[2] = 0;
            bits[1] = 0;
        }
        statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusB index 5. Like the other statusB bits, it stays set until statusB is zeroed.
     */
    @Override
    public void setStatusBit5(boolean enabled) {
        byte[] bits = ByteUtil.toBits(statusB);
        bits[5] = 1;
        statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Sets statusA index 0 and drops followActive and surroundCmd, so buildOutgoingPacket stops
     * adding the param frame. Then it reports mission state 1. resetState clears the statusA bit
     * again.
     */
    @Override
    public void cancelMission() {
        byte[] bits = ByteUtil.toBits(statusA);
        bits[0] = 1;
        statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        surroundCmd = false;
        followActive = false;
        channel.onMissionState(1);
    }

    /**
     * With followActive, the start goes out on statusB index 0 and surroundCmd is raised, which
     * lets buildOutgoingPacket send the param frame. Otherwise, and on disable, statusA index 0 is
     * set as in cancelMission. Every path reports mission state 1.
     */
    @Override
    public void setWaypointFlag(boolean enabled) {
        if (enabled) {
            if (followActive) {
                surroundCmd = true;
                byte[] bits = ByteUtil.toBits(statusB);
                bits[0] = 1;
                statusB = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
            } else {
                surroundCmd = false;
                byte[] bits = ByteUtil.toBits(statusA);
                bits[0] = 1;
                statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
            }
            channel.onMissionState(1);
        } else {
            // Disabling also drops followActive. sendPhoneLocation then stops starting follow
            // until sendFollow runs again with followMode set.
            followActive = false;
            surroundCmd = false;
            byte[] bits = ByteUtil.toBits(statusA);
            bits[0] = 1;
            statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
            channel.onMissionState(1);
        }
    }

    /**
     * Set this before a waypoint mission starts. At the default 0, the first 0x84 report gives 1,
     * which is not below 0, so the mission ends at once.
     */
    @Override
    public void setWaypointCount(int count) {
        this.waypointCount = count;
    }

    /**
     * Clears sendFlag, statusA index 0, all of statusB, modeA indices 7, 6 and 2, and modeB
     * indices 5, 4 and 3. Tracking in statusA indices 1–2, the axis nibble, and the obstacle and
     * novice bits in modeA indices 0–1 survive.
     */
    @Override
    public void resetState() {
        sendFlag = false;
        byte[] bits = ByteUtil.toBits(statusA);
        bits[0] = 0;
        statusA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        statusB = 0;
        byte[] bits2 = ByteUtil.toBits(modeA);
        bits2[7] = 0;
        bits2[6] = 0;
        bits2[2] = 0;
        modeA = ByteUtil.fromBits(bits2[0], bits2[1], bits2[2], bits2[3], bits2[4], bits2[5], bits2[6], bits2[7]);
        bits2 = ByteUtil.toBits(modeB);
        bits2[5] = 0;
        bits2[4] = 0;
        bits2[3] = 0;
        modeB = ByteUtil.fromBits(bits2[0], bits2[1], bits2[2], bits2[3], bits2[4], bits2[5], bits2[6], bits2[7]);
    }

    /**
     * Zeroes statusB and clears statusC indices 5–7, where setSurroundFlag(false) and
     * setWaypointRunFlag(false) put their end bits. It also stops both mission frames from being
     * appended to split builds.
     */
    @Override
    public void clearFlags() {
        statusB = 0;
        byte[] bits = ByteUtil.toBits(statusC);
        bits[7] = 0;
        bits[6] = 0;
        bits[5] = 0;
        statusC = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        hasSurround = false;
        hasWaypoint = false;
    }

    /**
     * Raises sendFlag and modeA index 7. buildStatusPacket sends modeA on every split build until
     * resetState clears the bit.
     */
    @Override
    public void requestSend(byte data) {
        sendFlag = true;
        byte[] bits = ByteUtil.toBits(modeA);
        bits[7] = 1;
        modeA = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
    }

    /**
     * Reads three limits from bytes 28–31 of a 0x9A frame. maxHeight is byte 28 plus indices 6–7
     * of byte 29. maxDistance is indices 0–5 of byte 29 plus indices 2–7 of byte 30. extraLimit is
     * indices 0–1 of byte 30 plus all of byte 31. Each fromBits call gathers bits that cross byte
     * boundaries into one byte, and toUInt16 joins the two parts.
     */
    public void parseSensorFrame(byte[] messageBuffer) {
        byte[] flags = ByteUtil.toBits(messageBuffer[29]);
        byte[] flags2 = ByteUtil.toBits(messageBuffer[30]);
        byte[] flags3 = ByteUtil.toBits(messageBuffer[31]);
        byte flagA = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, flags[6], flags[7]);
        byte flagB = ByteUtil.fromBits(flags2[6], flags2[7], flags[0], flags[1], flags[2], flags[3], flags[4], flags[5]);
        byte flagC = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, flags2[2], flags2[3], flags2[4], flags2[5]);
        byte flagD = ByteUtil.fromBits(flags3[2], flags3[3], flags3[4], flags3[5], flags3[6], flags3[7], flags2[0], flags2[1]);
        byte flagE = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, flags3[0], flags3[1]);
        flightData.maxHeight = ByteUtil.toUInt16(flagA, messageBuffer[28]);
        flightData.maxDistance = ByteUtil.toUInt16(flagC, flagB);
        flightData.extraLimit = ByteUtil.toUInt16(flagE, flagD);
        channel.onLimitsReceived(flightData.maxHeight, flightData.maxDistance, flightData.extraLimit);
    }

    /**
     * Uses the same bit layout as parseSensorFrame, applied to bytes 11–14 of an 0x8A frame. Here
     * the fourth field becomes maxWaypoints, which is indices 2–7 of seed3 and 0–1 of seed2. No
     * extra limit exists, so -1 is reported in its place.
     */
    public void parseWaypointFrame(byte seed0, byte seed1, byte seed2, byte seed3) {
        byte[] flags = ByteUtil.toBits(seed1);
        byte[] flags2 = ByteUtil.toBits(seed2);
        byte[] flags3 = ByteUtil.toBits(seed3);
        byte flagA = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, flags[6], flags[7]);
        byte flagB = ByteUtil.fromBits(flags2[6], flags2[7], flags[0], flags[1], flags[2], flags[3], flags[4], flags[5]);
        byte flagC = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, flags2[2], flags2[3], flags2[4], flags2[5]);
        flightData.maxWaypoints = ByteUtil.fromBits(flags3[2], flags3[3], flags3[4], flags3[5], flags3[6], flags3[7], flags2[0], flags2[1]);
        flightData.maxHeight = ByteUtil.toUInt16(flagA, seed0);
        flightData.maxDistance = ByteUtil.toUInt16(flagC, flagB);
        channel.onLimitsReceived(flightData.maxHeight, flightData.maxDistance, -1);
        String info = "8A-numPointMaxGps= " + flightData.maxWaypoints + " ,heightMax= " + flightData.maxHeight + " ,distanceMax= " + flightData.maxDistance;
        Logger.debug("ProtocolOfGpsHY", info);
    }

    /**
     * Enabling queues the surround frame for split builds. Disabling does not unqueue it; it sets
     * statusC index 7, which stays set until clearFlags. The 0x83 handler clears hasSurround
     * itself before calling this with false.
     */
    @Override
    public void setSurroundFlag(boolean enabled) {
        if (enabled) {
            hasSurround = true;
        } else {
            byte[] bits = ByteUtil.toBits(statusC);
            bits[7] = 1;
            statusC = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        }
    }

    /**
     * Enabling queues the waypoint frame. Disabling sets statusC index 6 and leaves hasWaypoint as
     * it is, so the 0x84 handler clears hasWaypoint first.
     */
    @Override
    public void setWaypointRunFlag(boolean enabled) {
        if (enabled) {
            hasWaypoint = true;
        } else {
            byte[] bits = ByteUtil.toBits(statusC);
            bits[6] = 1;
            statusC = ByteUtil.fromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]);
        }
    }

    /**
     * Below 50 selects type 1 and above 50 selects type 2, and either one raises stickOffset.
     * Exactly 50 clears the pair and lowers stickOffset. For example, setGimbal(30, v) sets
     * statusC index 1 for the next state frame only, after which buildStatePacket calls this with
     * 50.
     */
    @Override
    public void updateHoverState(int axis, int val) {
        if (axis < 50) {
            setFlightModeBits(1);
            stickOffset = true;
            return;
        }
        if (axis > 50) {
            setFlightModeBits(2);
            stickOffset = true;
            return;
        }
        setFlightModeBits(0);
        stickOffset = false;
        return;
    }

    /**
     * Decodes an 0x8B frame with payload length 14. Roll, pitch and yaw are 16-bit values from
     * bytes 3–8, byte 9 holds the calibration and sensor-ready flags, and bytes 10–16 hold packed
     * state fields. Each tracked field is compared with the copy in flightData; on a change it is
     * reported through channel, and some changes also raise ControlStateManager events. Then every
     * value is pushed to view.
     */
    public void parseStatusFrame(byte[] messageBuffer) {
        byte[] f10 = ByteUtil.toBits(messageBuffer[10]);
        byte[] f11 = ByteUtil.toBits(messageBuffer[11]);
        byte[] f12 = ByteUtil.toBits(messageBuffer[12]);
        byte[] f13 = ByteUtil.toBits(messageBuffer[13]);
        byte[] f14 = ByteUtil.toBits(messageBuffer[14]);
        byte[] f15 = ByteUtil.toBits(messageBuffer[15]);
        byte[] f16 = ByteUtil.toBits(messageBuffer[16]);
        int rollVal = ByteUtil.toUInt16(messageBuffer[4], messageBuffer[3]);
        int pitchVal = ByteUtil.toUInt16(messageBuffer[6], messageBuffer[5]);
        int yawVal = ByteUtil.toUInt16(messageBuffer[8], messageBuffer[7]);

        // Seeding these from the first frame makes prevFlags equal currFlags on the first pass, so
        // no calibration, take-off or landing message fires just because the old values were
        // defaults. armed, flyMode and the other fields are not seeded and can report on the first
        // frame.
        if (!initDone) {
            flightData.calibFlags = messageBuffer[9];
            flightData.takeoff = f13[0];
            flightData.autoLand = f14[7];
            flightData.landFinish = f14[6];
        }
        byte[] prevFlags = ByteUtil.toBits(flightData.calibFlags);
        byte[] currFlags = ByteUtil.toBits(messageBuffer[9]);
        if (currFlags[7] != prevFlags[7]) {
            byte changed = currFlags[7];
        }
        if (currFlags[6] != prevFlags[6]) {
            byte changed = currFlags[6];
        }
        if (currFlags[5] != prevFlags[5]) {
            byte changed = currFlags[5];
        }
        if (currFlags[4] != prevFlags[4]) {
            byte changed = currFlags[4];
        }
        if (currFlags[3] != prevFlags[3]) {
            byte changed = currFlags[3];
        }
        // In byte 9, index 0 is the Z compass step, index 1 the XY step and index 2 the
        // accelerometer. A 0 means the step is running and a 1 means it has finished. A message
        // goes out only when the bit changes.
        if (currFlags[0] != prevFlags[0]) {
            if (currFlags[0] == 0) {
                channel.showMessage(R.string.gps_cali_compass_y);
                channel.onCompassCalib(1, 2, -1);
                view.setMagZCalib("0:罗盘Z正在校准");
                channel.refreshStatus(0);
            } else {
                channel.showMessage(R.string.gps_cali_compass_y_succ);
                channel.onCompassCalib(0, 3, -1);
                view.setMagZCalib("1:罗盘Z校准结束");
                channel.refreshStatus(0);
            }
        }
        if (currFlags[1] != prevFlags[1]) {
            if (currFlags[1] == 0) {
                channel.showMessage(R.string.gps_cali_compass_x);
                channel.onCompassCalib(1, 1, -1);
                view.setMagXYCalib("0:罗盘XY正在校准");
                channel.refreshStatus(0);
            } else {
                channel.showMessage(R.string.gps_cali_compass_x_succ);
                channel.onCompassCalib(0, 1, -1);
                view.setMagXYCalib("1:罗盘XY校准结束");
                channel.refreshStatus(0);
                // When XY finishes while Z is still 0, the Z prompt is sent straight away.
                if (currFlags[0] == 0) {
                    channel.showMessage(R.string.gps_cali_compass_y);
                    channel.onCompassCalib(1, 2, -1);
                }
            }
        }
        if (currFlags[2] != prevFlags[2]) {
            if (currFlags[2] == 0) {
                channel.onAccCalib(1);
                view.setInsCalib("加速度计正在校准");
                channel.refreshStatus(0);
            } else {
                channel.onAccCalib(0);
                view.setInsCalib("加速度计校准结束");
                channel.refreshStatus(0);
            }
        }
        // Stored only after every comparison above, so the next frame compares against this frame.
        flightData.calibFlags = messageBuffer[9];

        flightData.statusValue = ByteUtil.fromBits((byte) 0, f10[1], f10[2], f10[3], f10[4], f10[5], f10[6], f10[7]);
        // The battery percent is indices 2–7 of byte 11 plus index 0 of byte 10. A 0 reading is
        // skipped so the last value stays. With an external battery the percent here is ignored,
        // and the battery frames fill planeBatVal instead.
        byte batteryPercent = ByteUtil.fromBits((byte) 0, f11[2], f11[3], f11[4], f11[5], f11[6], f11[7], f10[0]);
        if (batteryPercent != 0) {
            if (!externalBattery) {
                flightData.planeBatVal = batteryPercent;
                updateBattery(flightData.planeBatVal);
            }
        }
        byte lowBat = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f11[0], f11[1]);
        flightData.currFlag = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f12[7]);
        flightData.currOver = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f12[5], f12[6]);
        byte armState = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f12[3], f12[4]);
        // The arming edge from 0 to 1 also raises event 13. Any change refreshes the status.
        if (flightData.armed != armState) {
            channel.onArmedChanged(armState);
            if (armState == 1 && flightData.armed == 0) {
                ControlStateManager.getInstance().notifyEvent(13);
            }
            flightData.armed = armState;
            channel.refreshStatus(0);
        }
        byte flyMode = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[7], f12[0], f12[1], f12[2]);
        // Entering flyMode 1 raises event 11, and going from 1 back to 0 raises event 10. Other
        // changes only notify channel.
        if (flightData.flyMode != flyMode) {
            if (flyMode == 1) {
                ControlStateManager.getInstance().notifyEvent(11);
            } else if (flightData.flyMode == 1 && flyMode == 0) {
                ControlStateManager.getInstance().notifyEvent(10);
            }
            flightData.flyMode = flyMode;
            channel.onFlyModeChanged(flightData.flyMode);
            channel.refreshStatus(0);
        }
        byte goHomeStatus = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[4], f13[5], f13[6]);
        if (flightData.goHomeStatus != goHomeStatus) {
            channel.onGoHomeStatusChanged(goHomeStatus);
            flightData.goHomeStatus = goHomeStatus;
            channel.refreshStatus(0);
        }
        // Only a change to 1 calls onEventFlag. A drop to 0 is stored without a callback.
        if (flightData.eventFlag != f13[3]) {
            flightData.eventFlag = f13[3];
            if (flightData.eventFlag == 1) {
                channel.onEventFlag();
            }
        }
        // Two bits of byte 13 go to the record handler on every frame. The handler acts only when
        // they change.
        handleRecordParams(f13[2], f13[1]);
        if (flightData.takeoff != f13[0]) {
            flightData.takeoff = f13[0];
            channel.onTakeoffChanged(flightData.takeoff);
            if (flightData.takeoff == 1) {
                channel.showMessage(R.string.take_off);
                ControlStateManager.getInstance().notifyEvent(8);
            }
            channel.refreshStatus(0);
        }
        if (flightData.autoLand != f14[7]) {
            flightData.autoLand = f14[7];
            channel.onLandStateChanged(flightData.autoLand);
            if (flightData.autoLand == 1) {
                channel.showMessage(R.string.con_land);
                ControlStateManager.getInstance().notifyEvent(14);
            }
            channel.refreshStatus(0);
        }
        if (flightData.landFinish != f14[6]) {
            flightData.landFinish = f14[6];
            channel.onLandStateChanged(flightData.landFinish);
            if (flightData.landFinish == 1) {
                ControlStateManager.getInstance().notifyEvent(5);
            }
            channel.refreshStatus(0);
        }
        // The satellite count is five bits wide, so it ranges from 0 to 31.
        flightData.satellites = flightData.satellitesNum = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f14[1], f14[2], f14[3], f14[4], f14[5]);
        if (flightData.gpsFine != (f14[0] == 1)) {
            flightData.gpsFine = f14[0] == 1;
            channel.onGpsFineChanged(flightData.gpsFine);
            if (flightData.gpsFine) {
                channel.showMessage(R.string.msg_gps_suc);
                ControlStateManager.getInstance().notifyEvent(4);
            } else {
                channel.showMessage(R.string.msg_gps_fail);
            }
        }
        // Level 1 maps to onLowBattery(2) and level 2 to onLowBattery(3). Any other level,
        // including a return to 0, sends 0.
        if (lowBat != flightData.lowBatLevel) {
            flightData.lowBatLevel = lowBat;
            if (flightData.lowBatLevel == 1) {
                channel.showMessage(R.string.bat_low1);
                ControlStateManager.getInstance().notifyEvent(6);
                channel.onLowBattery(2);
            } else if (flightData.lowBatLevel == 2) {
                channel.showMessage(R.string.bat_low2);
                ControlStateManager.getInstance().notifyEvent(7);
                channel.onLowBattery(3);
            } else {
                channel.onLowBattery(0);
            }
        }
        flightData.gpsQuality = ByteUtil.fromBits((byte) 0, f15[1], f15[2], f15[3], f15[4], f15[5], f15[6], f15[7]);
        byte navMode = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f16[7], f15[0]);
        if (flightData.gpsMode != navMode) {
            channel.onModeChanged(navMode);
            flightData.gpsMode = navMode;
        }
        byte rcLevel = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f16[5], f16[6]);
        // Only level 3 counts as a good RC link and reports 1. The view shows error 0 for level 3
        // and the raw level otherwise.
        if (flightData.rcSpeed != rcLevel) {
            if (rcLevel == 3) {
                channel.onRcSignalChanged(1);
            } else {
                channel.onRcSignalChanged(0);
            }
            flightData.rcSpeed = rcLevel;
        }
        flightData.rcState = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f16[3], f16[4]);
        flightData.statusFlags = messageBuffer[9];
        // Yaw runs opposite to the raw value. Raw 9000 gives 360 - 90 = 270.0, and raw 60000 gives
        // (65535 - 60000) / 100 = 55.35.
        if (yawVal <= 18000) {
            flightData.yaw = 360.0D - yawVal / 100.0D;
        } else {
            flightData.yaw = (65535.0D - yawVal) / 100.0D;
        }
        // Raw values above 18000 stand for negative angles. Raw 65000 gives (65000 - 65535) / 100
        // = -5.35, and raw 1500 gives 15.0.
        if (rollVal > 18000) {
            flightData.roll = (rollVal - 65535.0D) / 100.0D;
        } else {
            flightData.roll = rollVal / 100.0D;
        }
        if (pitchVal > 18000) {
            flightData.pitch = (pitchVal - 65535.0D) / 100.0D;
        } else {
            flightData.pitch = pitchVal / 100.0D;
        }
        channel.onDataUpdated();
        // From here on, later frames are compared against the stored values instead of seeding
        // them.
        initDone = true;
        String logMsg = "8B planeBatVal = " + flightData.planeBatVal;
        Logger.debug("ProtocolOfGpsHY", logMsg);
        view.setRoll(flightData.roll);
        view.setPitch(flightData.pitch);
        view.setYaw(flightData.yaw);
        view.setTakeoff(flightData.takeoff);
        view.setAutoLand(flightData.autoLand);
        view.setLandFinish(flightData.landFinish);
        if (batteryPercent != 0) {
            view.setBatValPer(batteryPercent);
        }
        view.setLowBat(lowBat);
        view.setCurrOver(flightData.currOver);
        view.setArmed(flightData.armed);
        // flyMode 0–4 and goHomeStatus 0–5 each select a display label. Any other value leaves the
        // label as it was.
        if (flightData.flyMode == 0) {
            view.setFlyMode("手动操作");
        } else if (flightData.flyMode == 1) {
            view.setFlyMode("返航");
        } else if (flightData.flyMode == 2) {
            view.setFlyMode("跟随");
        } else if (flightData.flyMode == 3) {
            view.setFlyMode("环绕");
        } else if (flightData.flyMode == 4) {
            view.setFlyMode("航点");
        }
        if (flightData.goHomeStatus == 0) {
            view.setGoHomeStatu("无");
        } else if (flightData.goHomeStatus == 1) {
            view.setGoHomeStatu("掉头");
        } else if (flightData.goHomeStatus == 2) {
            view.setGoHomeStatu("上升");
        } else if (flightData.goHomeStatus == 3) {
            view.setGoHomeStatu("回飞");
        } else if (flightData.goHomeStatus == 4) {
            view.setGoHomeStatu("掉头");
        } else if (flightData.goHomeStatus == 5) {
            view.setGoHomeStatu("降落");
        }
        view.setSatellitesNum(flightData.satellitesNum);
        view.setGpsFine(f14[0]);
        view.setGpsQuality(flightData.gpsQuality);
        // gpsMode 0, 1 and 2 each select a label. A value of 3 leaves the view unchanged.
        if (flightData.gpsMode == 0) {
            view.setGpsMode("非定点模式");
        } else if (flightData.gpsMode == 1) {
            view.setGpsMode("GPS定点模式");
        } else if (flightData.gpsMode == 2) {
            view.setGpsMode("光流定点模式");
        }
        flightData.insInitOk = currFlags[7];
        flightData.baroInitOk = currFlags[6];
        flightData.magStatus = currFlags[5];
        flightData.gpsInitOk = currFlags[4];
        view.setInsInitOk(flightData.insInitOk);
        view.setBaroInitOk(flightData.baroInitOk);
        view.setMagInitOk(flightData.magStatus);
        view.setGpsInitOk(flightData.gpsInitOk);
        view.setFlowInitOk(currFlags[3]);
        view.setRcSpeed(flightData.rcSpeed);
        if (flightData.rcSpeed == 3) {
            view.setRcErr(0);
        } else {
            view.setRcErr(flightData.rcSpeed);
        }
    }

    /**
     * Decodes the 0x8B variant with payload length 11. It packs the same fields more tightly
     * across bytes 3–13: 9-bit roll, pitch and yaw, the calibration flags spread over bytes 6 and
     * 7, and the state fields after them. Changes are reported as in parseStatusFrame, but the
     * angles are whole degrees and there is no RC link field.
     */
    public void parseStatusFrameAlt(byte[] messageBuffer) {
        byte[] f4 = ByteUtil.toBits(messageBuffer[4]);
        byte[] f5 = ByteUtil.toBits(messageBuffer[5]);
        byte[] f6 = ByteUtil.toBits(messageBuffer[6]);
        byte[] f7 = ByteUtil.toBits(messageBuffer[7]);
        byte[] f8 = ByteUtil.toBits(messageBuffer[8]);
        byte[] f9 = ByteUtil.toBits(messageBuffer[9]);
        byte[] f10 = ByteUtil.toBits(messageBuffer[10]);
        byte[] f11 = ByteUtil.toBits(messageBuffer[11]);
        byte[] f12 = ByteUtil.toBits(messageBuffer[12]);
        byte[] f13 = ByteUtil.toBits(messageBuffer[13]);
        // Roll is byte 3 plus index 7 of byte 4, and pitch and yaw continue the same bit stream.
        // Each angle is 9 bits, so raw values go up to 511.
        int rollVal = ByteUtil.toUInt16(f4[7], messageBuffer[3]);
        int pitchVal = ByteUtil.toUInt16(f5[6], ByteUtil.fromBits(f5[7], f4[0], f4[1], f4[2], f4[3], f4[4], f4[5], f4[6]));
        int yawVal = ByteUtil.toUInt16(f6[5], ByteUtil.fromBits(f6[6], f6[7], f5[0], f5[1], f5[2], f5[3], f5[4], f5[5]));

        if (!initDone) {
            // Rebuilds the calibration bits in the order of byte 9 of the long frame. That way
            // prevFlags indices 0, 1 and 2 line up with f7[5], f7[6] and f7[7] below.
            flightData.calibFlags = ByteUtil.fromBits(f7[5], f7[6], f7[7], f6[0], f6[1], f6[2], f6[3], f6[4]);
            flightData.takeoff = f11[5];
            flightData.autoLand = f11[4];
            flightData.landFinish = f11[3];
        }
        byte[] prevFlags = ByteUtil.toBits(flightData.calibFlags);
        if (f6[4] != prevFlags[7]) {
            byte changed = f6[4];
        }
        if (f6[3] != prevFlags[6]) {
            byte changed = f6[3];
        }
        if (f6[2] != prevFlags[5]) {
            byte changed = f6[2];
        }
        if (f6[1] != prevFlags[4]) {
            byte changed = f6[1];
        }
        if (f6[0] != prevFlags[3]) {
            byte changed = f6[0];
        }
        if (f7[6] != prevFlags[1]) {
            if (f7[6] == 0) {
                channel.showMessage(R.string.gps_cali_compass_x);
                channel.onCompassCalib(1, 1, -1);
                view.setMagXYCalib("罗盘XY正在校准");
                channel.refreshStatus(0);
            } else {
                channel.onCompassCalib(0, 3, -1);
                view.setMagXYCalib("罗盘XY校准结束");
                channel.refreshStatus(0);
            }
        }
        if (f7[5] != prevFlags[0]) {
            if (f7[5] == 0) {
                channel.showMessage(R.string.gps_cali_compass_y);
                channel.onCompassCalib(1, 2, -1);
                view.setMagZCalib("罗盘Z正在校准");
                channel.refreshStatus(0);
            } else {
                channel.showMessage(R.string.gps_cali_compass_s);
                channel.onCompassCalib(0, 2, -1);
                view.setMagZCalib("罗盘Z校准结束");
                channel.refreshStatus(0);
            }
        }
        if (f7[7] != prevFlags[2]) {
            if (f7[7] == 0) {
                channel.onAccCalib(1);
                view.setInsCalib("加速度计正在校准");
                channel.refreshStatus(0);
            } else {
                channel.onAccCalib(0);
                view.setInsCalib("加速度计校准结束");
                channel.refreshStatus(0);
            }
        }
        // Stored after the comparisons so the next frame sees this one. statusFlags receives the
        // same rebuilt byte.
        flightData.calibFlags = ByteUtil.fromBits(f7[5], f7[6], f7[7], f6[0], f6[1], f6[2], f6[3], f6[4]);
        flightData.statusFlags = ByteUtil.fromBits(f7[5], f7[6], f7[7], f6[0], f6[1], f6[2], f6[3], f6[4]);
        flightData.statusValue = ByteUtil.fromBits((byte) 0, f8[6], f8[7], f7[0], f7[1], f7[2], f7[3], f7[4]);
        // The battery percent is index 7 of byte 9 plus indices 0–5 of byte 8. As in the long
        // frame, 0 is skipped and an external battery ignores it.
        byte batteryPercent = ByteUtil.fromBits((byte) 0, f9[7], f8[0], f8[1], f8[2], f8[3], f8[4], f8[5]);
        if (batteryPercent != 0) {
            if (!externalBattery) {
                flightData.planeBatVal = batteryPercent;
                updateBattery(flightData.planeBatVal);
            }
        }
        byte lowBat = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f9[5], f9[6]);
        flightData.currFlag = f9[4];
        flightData.currOver = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f9[2], f9[3]);
        byte armState = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f9[0], f9[1]);
        if (flightData.armed != armState) {
            channel.onArmedChanged(armState);
            if (armState == 1 && flightData.armed == 0) {
                ControlStateManager.getInstance().notifyEvent(13);
            }
            flightData.armed = armState;
            channel.refreshStatus(0);
        }
        byte flyMode = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f10[4], f10[5], f10[6], f10[7]);
        if (flightData.flyMode != flyMode) {
            if (flyMode == 1) {
                ControlStateManager.getInstance().notifyEvent(11);
            } else if (flightData.flyMode == 1 && flyMode == 0) {
                ControlStateManager.getInstance().notifyEvent(10);
            }
            flightData.flyMode = flyMode;
            channel.onFlyModeChanged(flightData.flyMode);
            channel.refreshStatus(0);
        }
        byte goHomeStatus = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f10[1], f10[2], f10[3]);
        if (flightData.goHomeStatus != goHomeStatus) {
            channel.onGoHomeStatusChanged(goHomeStatus);
            flightData.goHomeStatus = goHomeStatus;
            channel.refreshStatus(0);
        }
        if (flightData.eventFlag != f10[0]) {
            flightData.eventFlag = f10[0];
            if (flightData.eventFlag == 1) {
                channel.onEventFlag();
            }
        }
        handleRecordParams(f11[7], f11[6]);
        if (flightData.takeoff != f11[5]) {
            flightData.takeoff = f11[5];
            channel.onTakeoffChanged(flightData.takeoff);
            if (flightData.takeoff == 1) {
                channel.showMessage(R.string.take_off);
                ControlStateManager.getInstance().notifyEvent(8);
            }
            channel.refreshStatus(0);
        }
        if (flightData.autoLand != f11[4]) {
            flightData.autoLand = f11[4];
            channel.onLandStateChanged(flightData.autoLand);
            if (flightData.autoLand == 1) {
                channel.showMessage(R.string.con_land);
                ControlStateManager.getInstance().notifyEvent(14);
            }
            channel.refreshStatus(0);
        }
        if (flightData.landFinish != f11[3]) {
            flightData.landFinish = f11[3];
            channel.onLandStateChanged(flightData.landFinish);
            if (flightData.landFinish == 1) {
                ControlStateManager.getInstance().notifyEvent(5);
            }
            channel.refreshStatus(0);
        }
        flightData.satellites = flightData.satellitesNum = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f12[6], f12[7], f11[0], f11[1], f11[2]);
        if (flightData.gpsFine != (f12[5] == 1)) {
            flightData.gpsFine = f12[5] == 1;
            channel.onGpsFineChanged(flightData.gpsFine);
            if (flightData.gpsFine) {
                channel.showMessage(R.string.msg_gps_suc);
                ControlStateManager.getInstance().notifyEvent(4);
            } else {
                channel.showMessage(R.string.msg_gps_fail);
            }
        }
        if (lowBat != flightData.lowBatLevel) {
            flightData.lowBatLevel = lowBat;
            if (flightData.lowBatLevel == 1) {
                channel.showMessage(R.string.bat_low1);
                channel.onLowBattery(2);
                ControlStateManager.getInstance().notifyEvent(6);
            } else if (flightData.lowBatLevel == 2) {
                channel.showMessage(R.string.bat_low2);
                channel.onLowBattery(3);
                ControlStateManager.getInstance().notifyEvent(7);
            } else {
                channel.onLowBattery(0);
            }
        }
        flightData.gpsQuality = ByteUtil.fromBits((byte) 0, f13[6], f13[7], f12[0], f12[1], f12[2], f12[3], f12[4]);
        byte navMode = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[4], f13[5]);
        if (flightData.gpsMode != navMode) {
            channel.onModeChanged(navMode);
            flightData.gpsMode = navMode;
        }
        flightData.byte13Bit3 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[3]);
        flightData.byte13Bit2 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[2]);
        // Angles arrive as whole degrees. Yaw is used as it comes, while roll and pitch are offset
        // by 180, so raw 200 gives 20 and raw 90 gives -90.
        flightData.yaw = yawVal;
        flightData.roll = rollVal - 180;
        flightData.pitch = pitchVal - 180;
        channel.onDataUpdated();
        initDone = true;
        String logMsg = "8B planeBatVal = " + flightData.planeBatVal;
        Logger.debug("ProtocolOfGpsHY", logMsg);
        view.setRoll(flightData.roll);
        view.setPitch(flightData.pitch);
        view.setYaw(flightData.yaw);
        view.setTakeoff(flightData.takeoff);
        view.setAutoLand(flightData.autoLand);
        view.setLandFinish(flightData.landFinish);
        if (batteryPercent != 0) {
            view.setBatValPer(batteryPercent);
        }
        view.setLowBat(lowBat);
        view.setCurrOver(flightData.currOver);
        view.setArmed(flightData.armed);
        if (flightData.flyMode == 0) {
            view.setFlyMode("手动操作");
        } else if (flightData.flyMode == 1) {
            view.setFlyMode("返航");
        } else if (flightData.flyMode == 2) {
            view.setFlyMode("跟随");
        } else if (flightData.flyMode == 3) {
            view.setFlyMode("环绕");
        } else if (flightData.flyMode == 4) {
            view.setFlyMode("航点");
        }
        if (flightData.goHomeStatus == 0) {
            view.setGoHomeStatu("无");
        } else if (flightData.goHomeStatus == 1) {
            view.setGoHomeStatu("掉头");
        } else if (flightData.goHomeStatus == 2) {
            view.setGoHomeStatu("上升");
        } else if (flightData.goHomeStatus == 3) {
            view.setGoHomeStatu("回飞");
        } else if (flightData.goHomeStatus == 4) {
            view.setGoHomeStatu("掉头");
        } else if (flightData.goHomeStatus == 5) {
            view.setGoHomeStatu("降落");
        }
        view.setSatellitesNum(flightData.satellitesNum);
        view.setGpsFine(f12[5]);
        view.setGpsQuality(flightData.gpsQuality);
        if (flightData.gpsMode == 0) {
            view.setGpsMode("非定点模式");
        } else if (flightData.gpsMode == 1) {
            view.setGpsMode("GPS定点模式");
        } else if (flightData.gpsMode == 2) {
            view.setGpsMode("光流定点模式");
        }
        flightData.insInitOk = f6[4];
        flightData.baroInitOk = f6[3];
        flightData.magStatus = f6[2];
        flightData.gpsInitOk = f6[1];
        view.setInsInitOk(flightData.insInitOk);
        view.setBaroInitOk(flightData.baroInitOk);
        view.setMagInitOk(flightData.magStatus);
        view.setGpsInitOk(flightData.gpsInitOk);
        view.setFlowInitOk(f6[0]);
    }

    /**
     * Decodes an 0x8C frame. Longitude is in bytes 3–6 and latitude in bytes 7–10, as 32-bit
     * values in units of 1e-7 degree. Height is byte 11 plus four bits of byte 12, followed by a
     * 13-bit distance, a 7-bit horizontal speed and a signed vertical speed in byte 15.
     */
    public void parseLocationFrame(byte[] messageBuffer) {
        byte[] f12 = ByteUtil.toBits(messageBuffer[12]);
        byte[] f13 = ByteUtil.toBits(messageBuffer[13]);
        byte[] f14 = ByteUtil.toBits(messageBuffer[14]);
        int lati = (int) ByteUtil.readInt32(messageBuffer[7], messageBuffer[8], messageBuffer[9], messageBuffer[10]);
        int longi = (int) ByteUtil.readInt32(messageBuffer[3], messageBuffer[4], messageBuffer[5], messageBuffer[6]);
        byte heightHi = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f12[4], f12[5], f12[6], f12[7]);
        byte disLo = ByteUtil.fromBits(f13[4], f13[5], f13[6], f13[7], f12[0], f12[1], f12[2], f12[3]);
        byte disHi = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f14[7], f13[0], f13[1], f13[2], f13[3]);
        // Height is sent in tenths with 1000 added. Raw 1500 gives (1500 - 1000) / 10 = 50, and
        // raw 800 gives -20.
        flightData.height = (ByteUtil.toUInt16(heightHi, messageBuffer[11]) - 0x3E8) / 10;
        // In long-distance mode the distance comes from the battery frames instead.
        if (!distanceLongMode) {
            int tmp = ByteUtil.toUInt16(disHi, disLo) / 10;
            // A zero reading keeps the previous distance instead of showing 0.
            if (tmp != 0) {
                flightData.distance = tmp;
            }
        }
        // Integer division drops the fraction, so raw 57 becomes 5.
        flightData.horizontalSpeed = ByteUtil.fromBits((byte) 0, f14[0], f14[1], f14[2], f14[3], f14[4], f14[5], f14[6]) / 10;
        // Byte 15 is signed, and the division truncates toward zero, so raw -25 gives -2.
        flightData.verticalSpeed = messageBuffer[15] / 10;
        // Raw 225000000 becomes 22.5 degrees.
        flightData.latitude = lati / 10000000.0D;
        flightData.longitude = longi / 10000000.0D;
        view.setLatitude(flightData.latitude);
        view.setLongitude(flightData.longitude);
        view.setHeight(flightData.height);
        view.setDistance(flightData.distance);
        view.setHorizontalSpeed(flightData.horizontalSpeed);
        view.setVerticalVSpeed(flightData.verticalSpeed);
        channel.onDataUpdated();
    }

    /**
     * Reads the magnetic interference (byte 3 plus two bits of byte 4), a 12-bit battery voltage
     * and a 10-bit GPS quality from bytes 4–6 of an 0x8E frame.
     */
    public void parseBatteryFrame8E(byte[] messageBuffer) {
        byte[] f4 = ByteUtil.toBits(messageBuffer[4]);
        byte[] f5 = ByteUtil.toBits(messageBuffer[5]);
        byte[] f6 = ByteUtil.toBits(messageBuffer[6]);

        byte interferenceHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f4[6], f4[7]);
        byte voltageLow = ByteUtil.fromBits(f5[6], f5[7], f4[0], f4[1], f4[2], f4[3], f4[4], f4[5]);
        byte voltageHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f5[2], f5[3], f5[4], f5[5]);
        byte qualityLow = ByteUtil.fromBits(f6[2], f6[3], f6[4], f6[5], f6[6], f6[7], f5[0], f5[1]);
        byte qualityHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f6[0], f6[1]);

        flightData.magInterference = ByteUtil.toUInt16(interferenceHigh, messageBuffer[3]);
        int batteryVoltage = ByteUtil.toUInt16(voltageHigh, voltageLow);
        int gpsQualityVal = ByteUtil.toUInt16(qualityHigh, qualityLow);

        // Only used while neither the 8F nor the 9C frame has supplied a voltage.
        if (!batteryFrame9C && !batteryFrame8F && externalBattery && batteryVoltage != 0) {
            // Voltage arrives in hundredths of a volt. Raw 1260 becomes 12.6 in planeBatVal and
            // 126 for updateBatteryVoltage. With an external battery planeBatVal holds volts;
            // otherwise the status frames keep a percent there.
            flightData.planeBatVal = batteryVoltage / 100.0d;
            updateBatteryVoltage(batteryVoltage / 10);
        }
        String logMsg = "8E planeBatVal = " + flightData.planeBatVal;
        Logger.debug("ProtocolOfGpsHY", logMsg);

        view.setMagInterference(flightData.magInterference);
        view.setBatVal(flightData.planeBatVal);

        view.setGpsQuality(gpsQualityVal);
    }

    /**
     * Reads an 0x8F frame. Bytes 3–6 use the same layout as 0x8E, byte 7 carries a hold flag and a
     * 7-bit percent, bytes 8–9 a distance, and byte 10 the RC voltage and three single-bit flags.
     */
    public void parseBatteryFrame8F(byte[] messageBuffer) {
        byte[] f4 = ByteUtil.toBits(messageBuffer[4]);
        byte[] f5 = ByteUtil.toBits(messageBuffer[5]);
        byte[] f6 = ByteUtil.toBits(messageBuffer[6]);
        byte[] f7 = ByteUtil.toBits(messageBuffer[7]);
        byte[] f8 = ByteUtil.toBits(messageBuffer[8]);
        byte[] f9 = ByteUtil.toBits(messageBuffer[9]);
        byte[] f10 = ByteUtil.toBits(messageBuffer[10]);

        byte interferenceHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f4[6], f4[7]);
        byte voltageLow = ByteUtil.fromBits(f5[6], f5[7], f4[0], f4[1], f4[2], f4[3], f4[4], f4[5]);
        byte voltageHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f5[2], f5[3], f5[4], f5[5]);
        byte qualityLow = ByteUtil.fromBits(f6[2], f6[3], f6[4], f6[5], f6[6], f6[7], f5[0], f5[1]);
        byte qualityHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f6[0], f6[1]);

        flightData.magInterference = ByteUtil.toUInt16(interferenceHigh, messageBuffer[3]);
        int batteryVoltage = ByteUtil.toUInt16(voltageHigh, voltageLow);
        int gpsQualityVal = ByteUtil.toUInt16(qualityHigh, qualityLow);

        // A hold-flag change is reported only while flyMode is 0: mode 2 when the flag is set and
        // mode 1 when it is cleared. The new flag is stored either way.
        if (flightData.holdFlag != f7[7]) {
            if (flightData.flyMode == 0) {
                if (f7[7] == 1) {
                    channel.onModeChanged(2);
                } else {
                    channel.onModeChanged(1);
                }
            }
        }
        flightData.holdFlag = f7[7];

        byte batteryPercent = ByteUtil.fromBits((byte) 0, f7[0], f7[1], f7[2], f7[3], f7[4], f7[5], f7[6]);
        // With an external battery, the voltage goes into planeBatVal and the percent goes only to
        // updateBattery. Otherwise the percent itself becomes planeBatVal. In both cases a percent
        // is used only in the range 1–100.
        if (externalBattery) {
            if (batteryVoltage != 0) {
                // Once a 9C frame has supplied a voltage, 8F voltages are ignored. batteryFrame8F
                // marks that an 8F frame supplied one, which in turn stops the 8E frame from
                // writing the voltage.
                if (!batteryFrame9C) {
                    batteryFrame8F = true;
                    flightData.planeBatVal = batteryVoltage / 100.0d;
                    updateBatteryVoltage(batteryVoltage / 10);
                }
            }
            if (batteryPercent != 0) {
                if (batteryPercent <= 100) {
                    updateBattery(batteryPercent);
                }
            }
        } else {
            if (batteryPercent != 0) {
                if (batteryPercent <= 100) {
                    flightData.planeBatVal = batteryPercent;
                    updateBattery(flightData.planeBatVal);
                }
            }
        }

        byte useLongDistance = f8[7];
        byte distanceLow = ByteUtil.fromBits(f9[7], f8[0], f8[1], f8[2], f8[3], f8[4], f8[5], f8[6]);
        byte distanceHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f9[2], f9[3], f9[4], f9[5], f9[6]);
        // In long-distance mode the 13-bit raw value is the distance as it comes; otherwise it is
        // in tenths. Raw 1234 gives 1234 in long mode and 123 in short mode. The mode also stops
        // parseLocationFrame from overwriting the distance.
        if (useLongDistance != 0) {
            flightData.distance = ByteUtil.bytesToInt((byte) 0, (byte) 0, distanceHigh, distanceLow);
            distanceLongMode = true;
        } else {
            distanceLongMode = false;
            flightData.distance = ByteUtil.toUInt16(distanceHigh, distanceLow) / 10;
        }
        // The RC voltage is 7 bits: indices 3–7 of byte 10 plus indices 0–1 of byte 9.
        flightData.rcVoltage = ByteUtil.fromBits((byte) 0, f10[3], f10[4], f10[5], f10[6], f10[7], f9[0], f9[1]);
        flightData.imuAccFlag = f10[2];
        byte yawRotate = f10[1];
        flightData.magStatus = f10[0];

        channel.onDataUpdated();
        String logMsg = "8F BatVal= " + batteryVoltage + " ,BatPer= " + batteryPercent;
        Logger.debug("ProtocolOfGpsHY", logMsg);

        view.setMagInterference(flightData.magInterference);
        view.setBatVal(flightData.planeBatVal);
        if (batteryPercent != 0) {
            view.setBatValPer(batteryPercent);
        }
        view.setGpsQuality(gpsQualityVal);
        view.setDistance(flightData.distance);
        view.setMagErr(flightData.magStatus);
        view.setIMUAccFlag(flightData.imuAccFlag);
        view.setUseLongDistance(useLongDistance);
        view.setRcVol(flightData.rcVoltage);
        view.setYawRotate(yawRotate);
    }

    /**
     * Uses the 0x8F layout for bytes 3–10, but its voltage takes priority. batteryFrame9C is only
     * ever set to true in this class, and once set it blocks the voltage paths of 0x8E and 0x8F.
     * Bytes 11–14 add limit flags and further packed fields to flightData. Of these, only the two
     * limit bits also go to view.
     */
    public void parseBatteryFrame9C(byte[] messageBuffer) {
        byte[] f4 = ByteUtil.toBits(messageBuffer[4]);
        byte[] f5 = ByteUtil.toBits(messageBuffer[5]);
        byte[] f6 = ByteUtil.toBits(messageBuffer[6]);
        byte[] f7 = ByteUtil.toBits(messageBuffer[7]);
        byte[] f8 = ByteUtil.toBits(messageBuffer[8]);
        byte[] f9 = ByteUtil.toBits(messageBuffer[9]);
        byte[] f10 = ByteUtil.toBits(messageBuffer[10]);
        byte[] f11 = ByteUtil.toBits(messageBuffer[11]);
        byte[] f12 = ByteUtil.toBits(messageBuffer[12]);
        byte[] f13 = ByteUtil.toBits(messageBuffer[13]);
        byte[] f14 = ByteUtil.toBits(messageBuffer[14]);

        byte interferenceHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f4[6], f4[7]);
        byte voltageLow = ByteUtil.fromBits(f5[6], f5[7], f4[0], f4[1], f4[2], f4[3], f4[4], f4[5]);
        byte voltageHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f5[2], f5[3], f5[4], f5[5]);
        byte qualityLow = ByteUtil.fromBits(f6[2], f6[3], f6[4], f6[5], f6[6], f6[7], f5[0], f5[1]);
        byte qualityHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f6[0], f6[1]);

        flightData.magInterference = ByteUtil.toUInt16(interferenceHigh, messageBuffer[3]);
        int batteryVoltage = ByteUtil.toUInt16(voltageHigh, voltageLow);
        int gpsQualityVal = ByteUtil.toUInt16(qualityHigh, qualityLow);

        if (flightData.holdFlag != f7[7]) {
            if (flightData.flyMode == 0) {
                if (f7[7] == 1) {
                    channel.onModeChanged(2);
                } else {
                    channel.onModeChanged(1);
                }
            }
        }
        flightData.holdFlag = f7[7];

        byte batteryPercent = ByteUtil.fromBits((byte) 0, f7[0], f7[1], f7[2], f7[3], f7[4], f7[5], f7[6]);
        if (externalBattery) {
            if (batteryVoltage != 0) {
                batteryFrame9C = true;
                flightData.planeBatVal = batteryVoltage / 100.0d;
                updateBatteryVoltage(batteryVoltage / 10);
            }
            if (batteryPercent != 0) {
                if (batteryPercent <= 100) {
                    updateBattery(batteryPercent);
                }
            }
        } else {
            if (batteryPercent != 0) {
                if (batteryPercent <= 100) {
                    flightData.planeBatVal = batteryPercent;
                    updateBattery(flightData.planeBatVal);
                }
            }
        }

        byte useLongDistance = f8[7];
        byte distanceLow = ByteUtil.fromBits(f9[7], f8[0], f8[1], f8[2], f8[3], f8[4], f8[5], f8[6]);
        byte distanceHigh = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f9[2], f9[3], f9[4], f9[5], f9[6]);
        // Same distance rule as 0x8F. The mode set here also governs parseLocationFrame.
        if (useLongDistance != 0) {
            flightData.distance = ByteUtil.bytesToInt((byte) 0, (byte) 0, distanceHigh, distanceLow);
            distanceLongMode = true;
        } else {
            distanceLongMode = false;
            flightData.distance = ByteUtil.toUInt16(distanceHigh, distanceLow) / 10;
        }
        flightData.rcVoltage = ByteUtil.fromBits((byte) 0, f10[3], f10[4], f10[5], f10[6], f10[7], f9[0], f9[1]);
        flightData.imuAccFlag = f10[2];
        byte yawRotate = f10[1];
        flightData.magStatus = f10[0];
        flightData.heightLimit = f11[7] == 1;
        flightData.distanceLimit = f11[6] == 1;
        flightData.byte11Bit5 = f11[5] == 1;
        flightData.byte11Bit4 = f11[4] == 1;
        flightData.byte11Low = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, f12[7], f11[0], f11[1], f11[2], f11[3]);
        flightData.byte12Bit6 = f12[6] == 1;
        flightData.byte12Bit5 = f12[5] == 1;
        flightData.byte12Bit4 = f12[4];
        flightData.byte12Bits23 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f12[2], f12[3]);
        flightData.byte13High = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[6], f13[7], f12[0], f12[1]);
        flightData.byte13Mid = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, f13[2], f13[3], f13[4], f13[5]);
        flightData.byte14High = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f14[7], f13[0], f13[1]);
        flightData.byte14Bits56 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f14[5], f14[6]);
        flightData.byte14Bits34 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f14[3], f14[4]);
        flightData.byte14Bits12 = ByteUtil.fromBits((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, f14[1], f14[2]);

        channel.onDataUpdated();
        String logMsg = "9C BatVal= " + batteryVoltage + " ,BatPer= " + batteryPercent;
        Logger.debug("ProtocolOfGpsHY", logMsg);

        view.setMagInterference(flightData.magInterference);
        view.setBatVal(flightData.planeBatVal);
        if (batteryPercent != 0) {
            view.setBatValPer(batteryPercent);
        }
        view.setGpsQuality(gpsQualityVal);
        view.setDistance(flightData.distance);
        view.setMagErr(flightData.magStatus);
        view.setIMUAccFlag(flightData.imuAccFlag);
        view.setUseLongDistance(useLongDistance);
        view.setRcVol(flightData.rcVoltage);
        view.setYawRotate(yawRotate);
        view.setHeightLimit(f11[7]);
        view.setDisanceLimit(f11[6]);
    }

    @Override
    public void onIdle() {
    }

    // Each record channel locks in once it has been used; only that channel triggers recording afterwards.
    private void handleRecordParams(int param1Value, int param2Value) {
        // param2 is checked first. A param2 change also copies the current param1 value, so a
        // param1 change arriving in the same frame is absorbed and never handled.
        if (lastParam2Value != param2Value && !param1Pending) {
            lastParam2Value = param2Value;
            lastParam1Value = param1Value;
            param2Pending = true;
            // A rise to 1 arms the 2 s timer. If param2Continuous is already true from an earlier
            // held press, the rise starts recording with (true, true); otherwise it sends a pulse
            // with (false, false).
            if (param2Value == 1) {
                String text = "param2 执行录像命令";
                Logger.debug("HYParam ", text);
                handler.postDelayed(param2Timeout, 2000L);
                if (param2Continuous) {
                    text = "param2持续-开始录像";
                    Logger.debug("HYParam ", text);
                    channel.onRecordCommand(true, true);
                    return;
                }
                text = "param2脉冲-开始或停止录像";
                Logger.debug("HYParam ", text);
                channel.onRecordCommand(false, false);
                return;
            }
            // A drop before the 2 s delay cancels the timer, so the press stays a pulse. A stop
            // with (true, false) is sent only when the continuous flag is set.
            handler.removeCallbacks(param2Timeout);
            if (param2Continuous) {
                String text = "param2持续-停止录像";
                Logger.debug("HYParam ", text);
                channel.onRecordCommand(true, false);
            }
        } else if (lastParam1Value != param1Value && !param2Pending) {
            // Same logic for param1 with a 3 s delay. It is reached only while param2 has never
            // changed.
            lastParam1Value = param1Value;
            param1Pending = true;
            if (param1Value == 1) {
                String text = "param1执行录像命令";
                Logger.debug("HYParam ", text);
                handler.postDelayed(param1Timeout, 3000L);
                if (param1Continuous) {
                    text = "param1持续-开始录像";
                    Logger.debug("HYParam ", text);
                    channel.onRecordCommand(true, true);
                } else {
                    text = "param1脉冲-开始或停止录像";
                    Logger.debug("HYParam ", text);
                    channel.onRecordCommand(false, false);
                }
            } else {
                handler.removeCallbacks(param1Timeout);
                if (param1Continuous) {
                    String text = "param1持续-停止录像";
                    Logger.debug("HYParam ", text);
                    channel.onRecordCommand(true, false);
                }
            }
        }
    }

    // The screen's jobs. Pulses in statusB, cleared by resetState: 0x01 take-off, 0x02 land, 0x04 GPS
    // mode, 0x08 stop, 0x10 headless toggle, 0x20 accelerometer and 0x40 compass calibration. Modes
    // that stay on: modeA bit 7 obstacle avoidance, bit 6 novice mode; statusA bits 6+5 tracking.

    @Override
    protected void applySticks() {
        // Roll, pitch and yaw get their trims from flightData through trimmedChannel. Throttle
        // (channel 2) is cast straight to a byte, so only its low eight bits are sent.
        // buildStatePacket copies these bytes into frame bytes 3–6.
        frame3 = trimmedChannel(0, flightData.trimRoll);
        frame4 = trimmedChannel(1, flightData.trimPitch);
        frame5 = (byte) channels[2];
        frame6 = trimmedChannel(3, flightData.trimYaw);
    }

    /**
     * Raises the take-off bit in statusB, which every following state frame carries until a reset.
     */
    @Override
    public void takeOff() {
        setStatusBit7();
    }

    /**
     * Raises the land bit in statusB. It stays set until resetState or clearFlags.
     */
    @Override
    public void land() {
        setStatusBit6Pending();
    }

    /**
     * Raises statusB index 4, which is held in every state frame until statusB is zeroed.
     */
    @Override
    public void emergencyStop() {
        setStatusBit4();
    }

    /**
     * Raises statusB index 3, whatever value is passed in. resetState or clearFlags clears it
     * again.
     */
    @Override
    public void setHeadless(boolean headless) {
        setStatusBit3();
    }

    /**
     * Raises statusB index 1 for the compass calibration request.
     */
    @Override
    public void calibrate() {
        setStatusBitR1();
    }

    /**
     * Raises statusB index 2 for the accelerometer calibration request.
     */
    @Override
    public void calibrateInertial() {
        setStatusBit2();
    }

    /** Also ends the mission frames and the mission end bits in statusC. */
    @Override
    public void resetCommands() {
        resetState();
        clearFlags();
    }

    @Override
    public void cancelAutoFlight() {
        // followMode is cleared first, so a later sendFollow copies false into followActive and
        // sends the cancel path again.
        followMode = false;
        cancelMission();
    }

    @Override
    public void setFlyMode(byte mode) {
        // The request goes out as modeA index 7 together with sendFlag, both set by requestSend.
        requestSend(mode);
    }

    @Override
    public void setGimbal(int pitch, int value) {
        // pitch is the axis for updateHoverState: 50 recentres it, and any other value is sent for
        // one state frame.
        updateHoverState(pitch, value);
    }

    @Override
    public void setObstacleAvoidance(boolean on) {
        // Sets modeA index 0, which resetState keeps.
        setModeBit0(on);
    }

    @Override
    public void setNoviceMode(boolean on) {
        // The base class handles its own part first, then modeA index 1 carries the setting to the
        // drone.
        super.setNoviceMode(on);
        setModeBit1(on);
    }

    @Override
    public void setTracking(boolean on) {
        // Sets or clears statusA indices 1 and 2 together.
        setStatusBits12(on);
    }

    @Override
    public void sendFollow(boolean send) {
        // followActive copies followMode as set elsewhere. When follow is off,
        // setWaypointFlag(false) sets the statusA cancel bit and reports mission state 1. When
        // follow is on, the next sendPhoneLocation starts it.
        followActive = followMode;
        if (!followMode) {
            setWaypointFlag(false);
        }
    }

    @Override
    public boolean isFollowActive() {
        return followActive;
    }

    /** The first location after sendFollow starts follow me (statusB bit 7); later ones update the param frame. */
    @Override
    public void sendPhoneLocation(int lat, int lon, int height, int speed) {
        // The param frame is rebuilt on every call, so it always holds the latest phone location.
        // buildOutgoingPacket sends it only while surroundCmd is set.
        buildParamPacket(lat, lon, height, speed);
        // setWaypointFlag(true) raises surroundCmd, so this start happens once per follow session.
        // Later calls only update the param frame.
        if (followActive && !surroundCmd) {
            setWaypointFlag(true);
        }
    }
}
