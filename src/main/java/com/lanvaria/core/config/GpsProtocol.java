/*
 * Encodes outgoing control frames for a GPS flight controller and decodes its replies. Each frame
 * is 'F','H' (plus '<' when outgoing), a type byte, a two-byte length, the payload and a one-byte
 * XOR checksum. The screen-facing methods near the end only park a command, parameter or mission
 * in fields and raise a pending flag. buildPacket, called repeatedly, turns whatever is pending
 * into frames and always ends with the 11-byte stick status frame. onPacketReceived checks each
 * incoming frame, dispatches on its type, lets parseStatus push state changes to the listener and
 * telemetry, and recurses into any further frame in the same buffer. A version reply can switch
 * computeChecksum into a keyed mode that then applies in both directions.
 */
package com.lanvaria.core.config;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.ByteUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.Logger;

/**
 *  GPS模块通信协议
 * */
public class GpsProtocol extends BaseProtocol {

    private byte cmdType = 0x64; // 指令类型
    private byte cmdArg = 0x01; // 参数

    /**
     * Argument of the 0x69 header frame. It defaults to 4, is replaced by setHeaderArg and is
     * queued again by resetLink.
     */
    private byte headerArg = 4;
    /**
     * Type byte of the parameter frame. pidParams holds its 4-byte payload, built by setPidParams
     * and read only while hasPendingParams is set.
     */
    private byte paramCmd = 0x6B;
    private byte[] pidParams;

    private byte headerCmd = 0x69;
    /**
     * Pending flags read by the full-frame pass of buildPacket. Nothing there resets them, so the
     * same frame is repeated on every full frame until clearFlags runs.
     */
    private boolean hasPendingParams;
    private boolean hasPendingHeader;
    /**
     * Counts 0x64 version replies; the eleventh reply stops the version query from being added to
     * outgoing packets.
     */
    private int gpsPacketCount = 0;
    /**
     * Set by a 0x64 reply whose byte 4 is 16. While true, computeChecksum mixes keyA to keyD into
     * the checksum of every frame whose type byte is not 0x64.
     */
    private boolean checksumExtended;
    private byte keyA, keyB, keyC, keyD;
    /**
     * Last code seen in a 0x66 frame. It starts at 0, so a code is reported only when it differs
     * from the previous one.
     */
    private int lastCalibStatus;
    /**
     * Flips on each full frame to choose between the 0x65 query and the 0x64 version query. It
     * starts false, so the first full frame carries the version query.
     */
    private boolean toggleFlag;

    /**
     * Starts with version queries enabled. The initial 9-byte waypoint buffer cannot hold even
     * slot 0, which writes indices 1 to 10, so allocWaypoints must run before setWaypointEntry.
     */
    public GpsProtocol(CommChannel listener) {
        super(listener);
        this.versionQueryPending = true;
        vectorBuffer = new byte[8];
        waypointBuffer = new byte[9];
        targetBuffer   = new byte[11];
    }

    /**
     *
     * @param type 指令类型
     * @param subCmd 子指令
     * @return 指令
     */
    public byte[] buildShortFrame(byte type, byte subCmd) {
        // Fixed 8-byte frame: header, type, length field 0x01 0x00, one payload byte and the
        // checksum. frame.length - 4 = 4 bytes are summed: type, both length bytes and subCmd. For
        // type 0x68 with subCmd 0x01 the plain checksum is 0x68 ^ 0x01 ^ 0x00 ^ 0x01 = 0x68.
        byte[] frame = new byte[8];
        frame[0] = (byte) 'F';
        frame[1] = (byte) 'H';
        frame[2] = (byte) '<';
        frame[3] = type;
        frame[4] = 0x01;
        frame[5] = 0x00;
        frame[6] = subCmd;
        frame[frame.length - 1] = (byte) (computeChecksum(frame, 0x03, frame.length - 4) & 0xff);
        return frame;
    }

    @Override
    public void onRelease() {
    }

    /**
     * Unlike clearFlags, this drops both missions and the version query. Without it, those frames
     * repeat until the drone echoes them or enough version replies arrive.
     */
    @Override
    public void clearMissionFlags() {
        surroundPending = false;
        waypointPending = false;
        versionQueryPending = false;
    }

    /**
     * Queues a 0x69 frame carrying b. It is resent on every full frame until clearFlags runs.
     */
    @Override
    public void setHeaderArg(byte b) {
        headerCmd = (byte) 0x69;
        headerArg = b;
        hasPendingHeader = true;
    }

    /**
     * All setCmd*, setCalib* and setRecordFlag methods share the single cmdType/cmdArg slot, so a
     * later call replaces any earlier command that has not been cleared yet.
     */
    @Override
    public void setRtlMode(boolean go) {
        cmdType = (byte) 0x68;
        if (go) {
            cmdArg = (byte) 0x21;
        } else {
            cmdArg = (byte) 0x20;
        }
        cmdPending = true;
    }

    @Override
    public void setCmdModeTwo() {
        cmdType = (byte) 0x68;
        cmdArg = (byte) 0x02;
        cmdPending = true;
    }

    @Override
    public void setCmdModeEight() {
        cmdType = (byte) 0x68;
        cmdArg = (byte) 0x08;
        cmdPending = true;
    }

    @Override
    public void setCmdModeOne() {
        cmdType = (byte) 0x68;
        cmdArg = (byte) 0x01;
        cmdPending = true;
    }

    @Override
    public void setCmdModeFour() {
        cmdType = (byte) 0x68;
        cmdArg = (byte) 0x04;
        cmdPending = true;
    }

    @Override
    public void setRecordFlag(boolean go) {
        cmdType = (byte) 0x67;
        if (go) {
            cmdArg = (byte) 0x01;
        } else {
            cmdArg = (byte) 0x00;
        }
        cmdPending = true;
    }

    @Override
    public void setCalibArgThree() {
        cmdType = (byte) 0x66;
        cmdArg = (byte) 0x03;
        cmdPending = true;
    }

    @Override
    public void setCalibArgTwo() {
        cmdType = (byte) 0x66;
        cmdArg = (byte) 0x02;
        cmdPending = true;
    }

    @Override
    public void setCalibArgOne() {
        cmdType = (byte) 0x66;
        cmdArg = (byte) 0x01;
        cmdPending = true;
    }

    /**
     * Builds a fresh 4-byte payload: nx in bytes 0-1 and hnx in bytes 2-3, each in the order
     * returned by ByteUtil.intToBytes2.
     */
    @Override
    public void setPidParams(int nx, int hnx) {
        paramCmd = (byte) 0x6B;
        pidParams = new byte[4];
        byte[] nxBytes = ByteUtil.intToBytes2(nx);
        byte[] hnxBytes = ByteUtil.intToBytes2(hnx);
        pidParams[0] = nxBytes[0];
        pidParams[1] = nxBytes[1];
        pidParams[2] = hnxBytes[0];
        pidParams[3] = hnxBytes[1];
        hasPendingParams = true;
    }

    /**
     * Writes v1 and then v2 into the 8-byte payload of the 0x6D frame, each as the four
     * ByteUtil.intToBytes4 bytes in reverse order. The frame goes out only on light frames while
     * vectorPending is set.
     */
    @Override
    public void setVectorParams(int v1, int v2, int v3, int v4) {
        byte[] v1Bytes = ByteUtil.intToBytes4(v1);
        byte[] v2Bytes = ByteUtil.intToBytes4(v2);
        vectorBuffer[0] = v1Bytes[3];
        vectorBuffer[1] = v1Bytes[2];
        vectorBuffer[2] = v1Bytes[1];
        vectorBuffer[3] = v1Bytes[0];
        vectorBuffer[4] = v2Bytes[3];
        vectorBuffer[5] = v2Bytes[2];
        vectorBuffer[6] = v2Bytes[1];
        vectorBuffer[7] = v2Bytes[0];
    }

    /**
     * Slot v6 takes ten bytes starting at v6 * 10 + 1, after the count byte: four of v1 and four
     * of v2, each in reversed intToBytes4 order, then the low bytes of v3 and v4. For example, v6
     * = 2 writes bytes 21 to 30. That needs a buffer from allocWaypoints(3) or more (31 bytes); a
     * larger index throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setWaypointEntry(int v1, int v2, int v3, int v4, int v5, int v6) {
        byte[] v1Bytes = ByteUtil.intToBytes4(v1);
        byte[] v2Bytes = ByteUtil.intToBytes4(v2);
        waypointBuffer[v6 * 10 + 1] = v1Bytes[3];
        waypointBuffer[v6 * 10 + 2] = v1Bytes[2];
        waypointBuffer[v6 * 10 + 3] = v1Bytes[1];
        waypointBuffer[v6 * 10 + 4] = v1Bytes[0];
        waypointBuffer[v6 * 10 + 5] = v2Bytes[3];
        waypointBuffer[v6 * 10 + 6] = v2Bytes[2];
        waypointBuffer[v6 * 10 + 7] = v2Bytes[1];
        waypointBuffer[v6 * 10 + 8] = v2Bytes[0];
        waypointBuffer[v6 * 10 + 9] = (byte) v3;
        waypointBuffer[v6 * 10 + 10] = (byte) v4;
    }

    /**
     * Payload of the 0x6E frame: the low bytes of v1, v2 and v3 at 0-2, then v4 and v5 in reversed
     * intToBytes4 order at 3-6 and 7-10.
     */
    @Override
    public void setTargetParams(int v1, int v2, int v3, int v4, int v5, int v6) {
        byte[] v4Bytes = ByteUtil.intToBytes4(v4);
        byte[] v5Bytes = ByteUtil.intToBytes4(v5);
        targetBuffer[0] = (byte) v1;
        targetBuffer[1] = (byte) v2;
        targetBuffer[2] = (byte) v3;
        targetBuffer[3] = v4Bytes[3];
        targetBuffer[4] = v4Bytes[2];
        targetBuffer[5] = v4Bytes[1];
        targetBuffer[6] = v4Bytes[0];
        targetBuffer[7] = v5Bytes[3];
        targetBuffer[8] = v5Bytes[2];
        targetBuffer[9] = v5Bytes[1];
        targetBuffer[10] = v5Bytes[0];
    }

    /**
     * Replaces the buffer with one count byte plus ten bytes per waypoint, discarding earlier
     * entries. For example, len 3 gives 31 bytes with byte 0 = 3; the count is kept only as a
     * single byte.
     */
    @Override
    public void allocWaypoints(int len) {
        waypointBuffer = new byte[len * 10 + 1];
        waypointBuffer[0] = (byte) len;
    }

    /**
     * The flag is cleared only by a 0x6C echo from the drone or by clearMissionFlags, so the
     * waypoint frame repeats on every full frame until then.
     */
    @Override
    public void setWaypointPending(boolean t) {
        waypointPending = true;
    }

    /**
     * As with waypoints, the 0x6E frame repeats on every full frame until a 0x6E echo or
     * clearMissionFlags clears the flag.
     */
    @Override
    public void setSurroundPending(boolean t) {
        surroundPending = true;
    }

    /**
     * Stops the position stream and follow, queues command 0x68 with argument 36 and queues the
     * current header argument again, so both go out on the next full frame. It also sets the
     * listener's device state to 1.
     */
    @Override
    public void resetLink() {
        vectorPending = false;
        cmdType = (byte) 0x68;
        cmdArg = (byte) 36;
        cmdPending = true;
        followActive = false;
        setHeaderArg(headerArg);
        listener.setDeviceState(1);
    }

    /**
     * Turning the link on resumes the 0x6D stream only if follow is active; turning it off also
     * ends follow.
     */
    @Override
    public void setLinkState(boolean connected) {
        if (connected) {
            vectorPending = followActive;
        } else {
            vectorPending = false;
            followActive = false;
        }
    }

    /**
     * Clears only the header, command and parameter frames; the mission, version and vector flags
     * stay as they are.
     */
    @Override
    public void clearFlags() {
        hasPendingParams = false;
        cmdPending = false;
        hasPendingHeader = false;
    }

    /**
     * Calls alternate through fullFrame between a full packet and a light packet. A full packet
     * concatenates, in fixed order, the pending header, command, parameter, 0x6E target and 0x6C
     * waypoint frames, then one query, then the status frame. A light packet is the 0x6D position
     * frame plus status when vectorPending is set, otherwise status alone.
     */
    @Override
    public byte[] buildPacket() {
        // Built first so that every result, full or light, ends with the current stick values.
        byte[] status = buildStatusPacket();
        if (fullFrame) {
            fullFrame = false;
            byte[] data1 = new byte[0];
            byte[] data2 = new byte[0];
            byte[] data3 = new byte[0];
            byte[] data4 = new byte[0];
            byte[] data5 = new byte[0];
            byte[] data6 = new byte[0];
            byte[] data7 = new byte[0];
            if (hasPendingHeader) {
                data1 = buildFramedPayload(headerCmd, new byte[]{headerArg});
            }
            if (cmdPending) {
                data2 = buildShortFrame(cmdType, cmdArg);
            }
            if (hasPendingParams) {
                data3 = buildFramedPayload(paramCmd, pidParams);
            }
            if (surroundPending) {
                data4 = buildFramedPayload((byte) 0x6E, targetBuffer);
            }
            if (waypointPending) {
                data5 = buildFramedPayload((byte) 0x6C, waypointBuffer);
            }
            // On a turn where toggleFlag was false and versionQueryPending is already off, neither
            // query frame is added.
            if (toggleFlag) {
                toggleFlag = false;
                data6 = buildShortFrame((byte) 0x65, (byte) 0x01);
            } else {
                toggleFlag = true;
                if (versionQueryPending) {
                    data7 = buildShortFrame((byte) 0x64, (byte) 0x01);
                }
            }
            // For example, with only a command pending on a version-query turn, the packet is 8 +
            // 8 + 11 = 27 bytes, and the status frame starts at offset 16.
            byte[] out = new byte[data1.length + data2.length + data3.length + data4.length + data5.length + data6.length + data7.length + status.length];
            System.arraycopy(data1, 0, out, 0, data1.length);
            System.arraycopy(data2, 0, out, data1.length, data2.length);
            System.arraycopy(data3, 0, out, data1.length + data2.length, data3.length);
            System.arraycopy(data4, 0, out, data1.length + data2.length + data3.length, data4.length);
            System.arraycopy(data5, 0, out, data1.length + data2.length + data3.length + data4.length, data5.length);
            System.arraycopy(data6, 0, out, data1.length + data2.length + data3.length + data4.length + data5.length, data6.length);
            System.arraycopy(data7, 0, out, data1.length + data2.length + data3.length + data4.length + data5.length + data6.length, data7.length);
            System.arraycopy(status, 0, out, data1.length + data2.length + data3.length + data4.length + data5.length + data6.length + data7.length, status.length);
            return out;
        }
        byte[] result;
        if (vectorPending) {
            // vectorSkipped is true exactly when this light packet carries only the status frame.
            vectorSkipped = false;
            byte[] vector = buildFramedPayload((byte) 0x6D, vectorBuffer);
            result = new byte[status.length + vector.length];
            System.arraycopy(vector, 0, result, 0, vector.length);
            System.arraycopy(status, 0, result, vector.length, status.length);
        } else {
            vectorSkipped = true;
            result = status;
        }
        // Makes the next call build a full packet.
        fullFrame = true;
        return result;
    }

    /**
     * 0x6A frame whose 4-byte payload holds the stick channels in the order 2, 1, 3, 4. The
     * checksum covers 7 bytes (type, length, sticks) and sits at index 10.
     */
    public byte[] buildStatusPacket() {
        byte[] frame = new byte[11];
        frame[0] = (byte) 'F';
        frame[1] = (byte) 'H';
        frame[2] = (byte) '<';
        frame[3] = (byte) 0x6A;
        frame[4] = 0x04;
        frame[5] = 0x00;
        frame[6] = stickChannel2;
        frame[7] = stickChannel1;
        frame[8] = stickChannel3;
        frame[9] = stickChannel4;
        frame[frame.length - 1] = (byte) (computeChecksum(frame, 0x03, frame.length - 4) & 0xff);
        return frame;
    }

    /**
     * General frame of 7 + n bytes. The length field comes from ByteUtil.intToBytes2(n), the
     * payload starts at index 6, and the last byte is the checksum over type, length and payload
     * (n + 3 bytes from index 3). For example, the 1-byte header payload gives an 8-byte frame
     * with its checksum at index 7.
     */
    public byte[] buildFramedPayload(byte type, byte[] payloadData) {
        byte[] frame = new byte[7 + payloadData.length];
        frame[0] = (byte) 'F';
        frame[1] = (byte) 'H';
        frame[2] = (byte) '<';
        frame[3] = type;
        byte[] lenBytes = ByteUtil.intToBytes2(payloadData.length);
        frame[4] = lenBytes[0];
        frame[5] = lenBytes[1];
        for (int i = 0; i < payloadData.length; i++) {
            frame[i + 6] = payloadData[i];
        }
        byte checksum = computeChecksum(frame, 3, payloadData.length + 3);
        frame[frame.length - 1] = (byte) (checksum & 0xff);
        return frame;
    }

    /**
     * Handles the frame at the start of data, then any frame that directly follows it. Short or
     * unframed input is ignored without error. Types not listed below fall through to the
     * next-frame check.
     */
    @Override
    public void onPacketReceived(byte[] data) {
        if (data == null || data.length < 6) {
            return;
        }
        if (data[0] != 0x46 || data[1] != 0x48) {
            return;
        }
        // The payload length is read from bytes 4 and 5, and the frame's checksum sits at index
        // len + 6. When the buffer ends at or before that index, the checksum is not checked at
        // all.
        int len = ByteUtil.bytesToShort(data[5], data[4]);
        // Uses the same checksum mode as outgoing frames, so after a keyed version reply, every
        // reply whose type is not 0x64 must carry a keyed checksum.
        if (data.length > len + 6 && computeChecksum(data, 0x03, len + 3) != data[len + 6]) {
            Logger.log("ProtocolOfGpsRX", "检验错误");
            return;
        }
        switch (ByteUtil.unsignedByte(data[3])) {
            case 0x64:
                if (data.length < 14) {
                    return;
                }
                // Byte 4 equal to 16 marks the longer reply that carries four key bytes at 14 to
                // 17. Any other value turns keyed checksums back off.
                if (data[4] == 16) {
                    if (data.length < 18) {
                        return;
                    }
                    checksumExtended = true;
                    keyA = data[14];
                    keyB = data[15];
                    keyC = data[16];
                    keyD = data[17];
                    Logger.log("ProtocolOfGpsRX", "onGpsResult:0x64 100  true");
                } else {
                    checksumExtended = false;
                    Logger.log("ProtocolOfGpsRX", "onGpsResult:0x64 100  false");
                }
                // Versions are read as 16-bit pairs from bytes 6 to 11. The software version
                // stored in the application is the 32-bit value of bytes 10 to 13, which the log
                // also shows reversed as hex.
                int hwVer = ByteUtil.bytesToShort(data[7], data[6]);
                int checkVer = ByteUtil.bytesToShort(data[9], data[8]);
                int swVer = ByteUtil.bytesToShort(data[11], data[10]);
                int swVerInt = (int) ByteUtil.bytesToInt(data[10], data[11], data[12], data[13]);
                byte[] swVerBytes = {data[13], data[12], data[11], data[10]};
                String hexSoftware = ByteUtil.toHexString(swVerBytes);
                MainApplication.getInstance().hwVersion = hwVer;
                MainApplication.getInstance().swVersion = swVerInt;
                Logger.log("ProtocolOfGpsRX", "devHWVersion= " + MainApplication.getInstance().hwVersion + ",checkSum_Version= " + checkVer + ",devSWVersion= " + swVer + " ,sw= " + hexSoftware);
                // The query stays in outgoing packets until the count exceeds ten, so the eleventh
                // reply ends it.
                gpsPacketCount++;
                if (gpsPacketCount > 10) {
                    versionQueryPending = false;
                }
                break;

            case 0x65: // 0x65=101 位置数据上报
                if (data.length < 30) {
                    return;
                }
                // parseStatus reads fixed offsets up to index 29, which is why at least 30 bytes
                // are required.
                parseStatus(data);
                listener.onDataUpdated();
                break;

            case 0x66: // 0x66=102 校准相关
                if (data.length < 7) {
                    return;
                }
                // Because the code is compared with lastCalibStatus, a code repeated in
                // consecutive 0x66 frames is acted on once. An unlisted code still updates
                // lastCalibStatus and triggers refreshStatus.
                int calibType = ByteUtil.unsignedByte(data[6]);
                if (lastCalibStatus != calibType) {
                    lastCalibStatus = calibType;
                    switch (calibType) {
                        case 0x25:
                            listener.showMessage(R.string.gps_cali_compass_x);
                            listener.setCompassCalib(1, 1, -1);
                            telemetry.setMagXYCalib("罗盘XY开始校准 0x25");
                            break;
                        case 0x26:
                            listener.showMessage(R.string.gps_cali_compass_y);
                            listener.setCompassCalib(1, 2, -1);
                            telemetry.setMagZCalib("罗盘Z正在校准 0x26");
                            break;
                        case 0x20:
                            listener.showMessage(R.string.gps_cali_compass);
                            listener.setCompassCalib(1, 1, -1);
                            telemetry.setMagXYCalib("罗盘XY开始校准 0x20");
                            break;
                        case 0x21:
                            listener.showMessage(R.string.gps_cali_compass_s);
                            listener.setCompassCalib(0, 3, -1);
                            telemetry.setMagZCalib("罗盘Z校准结束 0x21");
                            break;
                        case 0x22:
                            listener.showMessage(R.string.gps_cali_failed);
                            listener.setCompassCalib(2, 3, -1);
                            telemetry.setMagZCalib("罗盘校准失败 0x22");
                            break;
                        case 0x23:
                            listener.showMessage(R.string.gps_cali_compass_y);
                            listener.setCompassCalib(0, 2, -1);
                            telemetry.setMagXYCalib("罗盘XY校准结束 0x23");
                            break;
                        case 0x10:
                            listener.showMessage(R.string.gps_cali_speed);
                            listener.setCalibState(1);
                            telemetry.setInsCalib("加速度计正在校准");
                            break;
                        case 0x11:
                            listener.showMessage(R.string.gps_cali_speed_s);
                            listener.setCalibState(0);
                            telemetry.setInsCalib("加速度计校准结束");
                            break;
                        case 0x12:
                            listener.showMessage(R.string.gps_cali_failed);
                            listener.setCalibState(2);
                            telemetry.setInsCalib("加速度计校准失败");
                            break;
                        case 0x30:
                            listener.showMessage(R.string.gps_cali_gyro);
                            listener.setGyroCalib(1);
                            break;
                        case 0x31:
                            listener.showMessage(R.string.gps_cali_gyro_s);
                            listener.setGyroCalib(0);
                            break;
                        case 0x32:
                            listener.showMessage(R.string.gps_cali_failed);
                            listener.setGyroCalib(2);
                            break;
                        case 0x40:
                            listener.showMessage(R.string.gps_cali_ele);
                            break;
                        case 0x81:
                            telemetry.setElseStatu("落地停止");
                            break;
                        case 0x82:
                            telemetry.setElseStatu("Land_noGPS");
                            break;
                        case 0x83:
                            telemetry.setElseStatu("Land_GPS");
                            break;
                        case 0x84:
                            telemetry.setElseStatu("摇杆上锁");
                            break;
                        case 0x85:
                            telemetry.setElseStatu("怠速超时停止");
                            break;
                        case 0x86:
                            telemetry.setElseStatu("马达卡死停止");
                            telemetry.setCurrOver(1);
                            break;
                        case 0x87:
                            telemetry.setElseStatu("姿态保护停止");
                            telemetry.setCurrOver(2);
                            break;
                        case 0x88:
                            telemetry.setElseStatu("APP指令停止1");
                            break;
                        case 0x89:
                            telemetry.setElseStatu("APP指令停止2");
                            break;
                        case 0x8a:
                            telemetry.setElseStatu("Rtl_land");
                            break;
                        case 0x8b:
                            telemetry.setElseStatu("遥控器停止");
                            break;
                        case 0x91:
                            telemetry.setElseStatu("遥控器降落");
                            break;
                        case 0x92:
                            telemetry.setElseStatu("APP降落");
                            break;
                        case 0x93:
                            telemetry.setElseStatu("低压降落");
                            break;
                        case 0x94:
                            telemetry.setElseStatu("失控降落A");
                            break;
                        case 0x95:
                            telemetry.setElseStatu("失控降落B");
                            break;
                    }
                    listener.refreshStatus(0);
                }
                break;

            case 0xA0: // 0xa0=160 控制应答
                if (data.length < 7) {
                    return;
                }
                // Only 0x01, 0x02 and 0x04 have an effect; 0x02 and 0x04 differ only in the second
                // flag passed to setControlFlags.
                switch (ByteUtil.unsignedByte(data[6])) {
                    case 0x01:
                        listener.onAckReceived();
                        break;
                    case 0x04:
                        listener.setControlFlags(true, false);
                        break;
                    case 0x02:
                        listener.setControlFlags(true, true);
                        break;
                }
                break;

            case 0x71: // 0x71=113 航点设置结果
                if (data.length < 7) {
                    return;
                }
                switch (ByteUtil.unsignedByte(data[6])) {
                    case 0x00:
                        listener.showMessage(R.string.gps_waypoint_setfail);
                        break;
                    case 0x01:
                        listener.showMessage(R.string.gps_waypoint_setsucc);
                        break;
                }
                break;

            // Any frame of this type counts as the drone's acceptance and stops the waypoint frame
            // from repeating; its payload is not inspected.
            case 0x6C: // 0x6c=108 航点下发
                listener.showMessage(R.string.gps_waypoint_s);
                waypointPending = false;
                break;

            // As with 0x6C, this echo alone clears the surround flag, whatever its payload.
            case 0x6E: // 0x6e=110 参考点
                listener.showMessage(R.string.gps_surround_s);
                surroundPending = false;
                break;
        }
        // 同一缓冲区内紧随的下一帧
        byte[] tmp = {data[5], data[4]};
        // Offset of the next frame: 6 header bytes + payload + 1 checksum byte = len + 7. For
        // example, a 1-byte reply leaves the next frame at index 8.
        int inx = ByteUtil.bytesToShort(tmp) + 7;
        // At least 6 bytes of the next frame must be present so that its header and length can be
        // read.
        if (data.length < inx + 6) {
            return;
        }
        if (data[inx] == 0x46 && data[inx + 1] == 0x48) {
            byte[] data1 = new byte[data.length - inx];
            tmp[0] = data[inx + 5];
            tmp[1] = data[inx + 4];
            // The tail must hold the whole next frame (7 + its length) before it is copied and
            // handled recursively; each recursion handles one more frame.
            if (data1.length < 7 + ByteUtil.bytesToShort(tmp)) {
                return;
            }
            System.arraycopy(data, inx, data1, 0, data1.length);
            onPacketReceived(data1);
        }
    }

    /**
     * XOR of length bytes starting at offset; the mode is chosen from buffer[3], the type byte.
     * 0x64 frames, and all frames while keyed mode is off, use the plain XOR. In keyed mode, each
     * step also XORs k = (keyA + keyB) - keyC - keyD, so k cancels for an even count. The 8-byte
     * short frame (4 bytes summed) therefore gets the plain value, while the status frame (7
     * bytes) gets the plain XOR ^ k.
     */
    private byte computeChecksum(byte[] buffer, int offset, int length) {
        byte xor = 0;
        if (buffer[3] == 0x64) {
            for (int i = 0; i < length; i++) {
                xor = (byte) (xor ^ (buffer[i + offset] & 0xff));
            }
            return xor;
        }
        if (!checksumExtended) {
            for (int i = 0; i < length; i++) {
                xor = (byte) (xor ^ (buffer[i + offset] & 0xff));
            }
            return xor;
        }
        for (int i = 0; i < length; i++) {
            xor = (byte) ((xor ^ (buffer[i + offset] & 0xff)) ^ ((keyA + keyB) - keyC - keyD));
        }
        return xor;
    }

    /**
     * Decodes a 0x65 report: roll, pitch and yaw in bytes 6-11, a mode byte, distance, speeds,
     * height, satellite and status bits, latitude, longitude and battery at byte 29. Mode and
     * return-home changes are acted on only when they differ from flightData. The measured values
     * are copied to telemetry on every call.
     */
    public void parseStatus(byte[] data1) {
        // Reset on every call, so the return-home, auto-land and take-off labels set below appear
        // only in the report where the code changed. Later reports with the same code leave them
        // at these defaults.
        telemetry.setTakeoff(-1);
        telemetry.setAutoLand(-1);
        telemetry.setGoHomeStatu("无");

        int roll = ByteUtil.bytesToShort(data1[7], data1[6]);
        int pitch = ByteUtil.bytesToShort(data1[9], data1[8]);
        int yaw = ByteUtil.bytesToShort(data1[11], data1[10]);
        // The upper nibble is the flight state and the lower nibble the return-home status; for
        // example, 0x41 gives state 4 and status 1.
        byte modeByte = data1[12];
        int goHomeStatus = modeByte & 0x0f;
        int fs = (modeByte >> 4) & 0x0f;

        if (fs != flightData.flyModeCode) {
            flightData.flyModeCode = (byte) fs;
            // Leaving state 2 or 3 clears the take-off or landing flag; entering either state sets
            // it further down.
            if (fs != 2) {
                flightData.takeoffFlag = 0;
                listener.setTakeoffState(0);
            }
            if (fs != 3) {
                flightData.landingFlag = 0;
                listener.setLandingState(0);
            }
            // States 0, 1 and 8 set only gpsMode and the label; flyMode keeps its previous value.
            if (fs == 0) {
                flightData.gpsMode = 1;
                listener.setFlyModeType(1);
                telemetry.setFlyMode("手动操作");
            } else if (fs == 1) {
                flightData.gpsMode = 1;
                listener.setFlyModeType(1);
                telemetry.setFlyMode("悬停");
            } else if (fs == 8) {
                flightData.gpsMode = 2;
                listener.setFlyModeType(2);
                telemetry.setFlyMode("室内");
            } else if (fs == 2) { // 2=0x02=起飞
                flightData.takeoffFlag = 1;
                listener.setTakeoffState(1);
                ControlStateManager.getInstance().trigger(8);
                if (flightData.flyMode != 6) {
                    flightData.flyMode = 6;
                    listener.setFlyMode(6);
                }
                telemetry.setFlyMode("起飞");
            } else if (fs == 3) {
                flightData.landingFlag = 1;
                listener.setLandingState(1);
                ControlStateManager.getInstance().trigger(14);
                if (flightData.flyMode != 7) {
                    flightData.flyMode = 7;
                    listener.setFlyMode(7);
                }
                telemetry.setFlyMode("降落");
            } else {
                // States 4 to 7 map to fly codes 1, 4, 2 and 3, and the remaining states 9 to 15
                // map to 1.
                int fly;
                if (fs == 4) { // 4=0x04=返航
                    telemetry.setFlyMode("返航");
                    fly = 1;
                } else if (fs == 5) {
                    fly = 4;
                    telemetry.setFlyMode("航点");
                } else if (fs == 6) {
                    fly = 2;
                    telemetry.setFlyMode("跟随");
                } else if (fs == 7) {
                    fly = 3;
                    telemetry.setFlyMode("环绕");
                } else {
                    fly = 1;
                }
                // Trigger 11 fires when switching into code 1 from another code, and trigger 10
                // when switching from code 1 to another. Nothing fires when the code is unchanged.
                if (flightData.flyMode != fly) {
                    if (fly == 1) {
                        ControlStateManager.getInstance().trigger(11);
                    } else if (fly != 1 && flightData.flyMode == 1) {
                        ControlStateManager.getInstance().trigger(10);
                    }
                }
                flightData.flyMode = (byte) fly;
                listener.setFlyMode(fly);
            }
            listener.refreshStatus(0);
        }

        // ---- 返航状态 ----
        if (goHomeStatus != flightData.goHomeCode) {
            // Status 0 disarms and 1 or 2 arm; 3 to 6 only show a message and a label, 7 and 8 set
            // auto-land, and 9 sets take-off. Values 10 to 15 only record the code and refresh.
            flightData.goHomeCode = (byte) goHomeStatus;
            if (goHomeStatus == 0) {
                flightData.armed = 0;
                listener.setGoHomeState(0);
                telemetry.setCurrOver(0);
            } else if (goHomeStatus == 1) {
                flightData.armed = 1;
                listener.setGoHomeState(1);
                ControlStateManager.getInstance().trigger(13);
                telemetry.setCurrOver(0);
            } else if (goHomeStatus == 2) {
                flightData.armed = 1;
                listener.setGoHomeState(2);
            } else if (goHomeStatus == 3) {
                listener.showMessage(R.string.gps_return_nc);
                telemetry.setGoHomeStatu("失控返航");
            } else if (goHomeStatus == 4) {
                listener.showMessage(R.string.gps_return_1c);
                telemetry.setGoHomeStatu("一级返航");
            } else if (goHomeStatus == 5) {
                listener.showMessage(R.string.gps_return_2c);
                telemetry.setGoHomeStatu("二级返航");
            } else if (goHomeStatus == 6) {
                listener.showMessage(R.string.gps_return_bc);
                telemetry.setGoHomeStatu("一键返航");
            } else if (goHomeStatus == 7) {
                listener.showMessage(R.string.con_land);
                telemetry.setAutoLand(2);
            } else if (goHomeStatus == 8) {
                listener.showMessage(R.string.con_land);
                telemetry.setAutoLand(1);
            } else if (goHomeStatus == 9) {
                listener.showMessage(R.string.take_off);
                telemetry.setTakeoff(1);
            }
            listener.refreshStatus(0);
        }

        // Integer division happens before the cast, so a raw 1234 gives 123 and the tenths are
        // lost.
        int distance = (int) (ByteUtil.bytesToShort(data1[14], data1[13]) / 10);
        // Speeds are signed single bytes in tenths: 0x0F gives 1.5 and 0xF1 gives -1.5.
        flightData.horizontalSpeed = (double) (data1[15]) / 10.0;
        flightData.height = (double) (ByteUtil.bytesToShortSigned(data1[16], data1[17])) / 10.0;
        flightData.verticalSpeed = (double) (data1[18]) / 10.0;
        // The low six bits hold the satellite count (0 to 63). The same byte is also split by
        // ByteUtil.bitsOf for the low-battery flags read next.
        flightData.satellites = (byte) (data1[19] & 0x3f);
        byte[] bits = ByteUtil.bitsOf(data1[19]);
        // bits[0] takes precedence over bits[1]. Each trigger fires once per level change, because
        // lowBatState changes only when a new level arrives.
        if (bits[0] == 1) {
            if (flightData.lowBatState != 2) {
                flightData.lowBatState = 2;
                listener.setBatteryState(3);
                ControlStateManager.getInstance().trigger(7);
                telemetry.setLowBat(2);
            }
        } else if (bits[1] == 1) {
            if (flightData.lowBatState != 1) {
                flightData.lowBatState = 1;
                listener.setBatteryState(2);
                ControlStateManager.getInstance().trigger(6);
                telemetry.setLowBat(1);
            }
        } else {
            if (flightData.lowBatState != 0) {
                flightData.lowBatState = 0;
                listener.setBatteryState(0);
                telemetry.setLowBat(0);
            }
        }
        // Indices 7 down to 1 of the bit array give GPS fix, headless, and the INS, barometer, RC
        // error, compass and GPS init flags. Only a change in GPS fix is reported to the listener.
        byte[] statusBits = ByteUtil.bitsOf(data1[20]);
        if (flightData.gpsFine != (statusBits[7] == 1)) {
            flightData.gpsFine = statusBits[7] == 1;
            listener.setGpsFixed(flightData.gpsFine);
            if (flightData.gpsFine) {
                listener.showMessage(R.string.msg_gps_suc);
                telemetry.setGpsMode("GPS定点模式");
            } else {
                telemetry.setGpsMode("光流定点模式");
            }
        }
        if (flightData.headlessMode != (statusBits[6] == 1)) {
            flightData.headlessMode = statusBits[6] == 1;
        }
        if (flightData.insInitOk != statusBits[5]) {
            flightData.insInitOk = statusBits[5];
        }
        if (flightData.baroInitOk != statusBits[4]) {
            flightData.baroInitOk = statusBits[4];
        }
        if (flightData.rcErr != statusBits[3]) {
            flightData.rcErr = statusBits[3];
        }
        if (flightData.magInitOk != statusBits[2]) {
            flightData.magInitOk = statusBits[2];
        }
        if (flightData.gpsInitOk != statusBits[1]) {
            flightData.gpsInitOk = statusBits[1];
        }
        int latRaw = (int) ByteUtil.bytesToInt(data1[21], data1[22], data1[23], data1[24]);
        int lngRaw = (int) ByteUtil.bytesToInt(data1[25], data1[26], data1[27], data1[28]);
        byte batteryVal = data1[29];
        flightData.batteryPercent = data1[29];
        onBatteryValue((double) batteryVal);
        // Raw coordinates are divided by 10^7: a raw 225431234 gives 22.5431234.
        flightData.latitude = ((double) latRaw) / 10000000.0;
        flightData.longitude = ((double) lngRaw) / 10000000.0;
        // Angles are in tenths; raw values up to 1800 are positive, and larger ones are counted
        // down from 65535. Yaw 65435 gives 360 - 10.0 = 350.0 and roll 65435 gives -10.0. Pitch is
        // sign-inverted, so a raw 100 gives -10.0 and 65435 gives 10.0.
        if (yaw <= 1800) {
            flightData.yaw = ((double) yaw) / 10.0;
        } else {
            flightData.yaw = 360.0 - (((double) (65535 - yaw)) / 10.0);
        }
        if (roll <= 1800) {
            flightData.roll = ((double) roll) / 10.0;
        } else {
            flightData.roll = -(((double) (65535 - roll)) / 10.0);
        }
        if (pitch <= 1800) {
            flightData.pitch = -(((double) pitch) / 10.0);
        } else {
            flightData.pitch = ((double) (65535 - pitch)) / 10.0;
        }

        // Fields with no source in this report are set to -1 on every call, alongside the decoded
        // values.
        flightData.distance = (double) distance;
        telemetry.setDistance(flightData.distance);
        telemetry.setHeight(flightData.height);
        telemetry.setVerticalVSpeed(flightData.verticalSpeed);
        telemetry.setHorizontalSpeed(flightData.horizontalSpeed);
        telemetry.setLongitude(flightData.longitude);
        telemetry.setLatitude(flightData.latitude);
        telemetry.setBatVal((double) batteryVal);
        telemetry.setBatValPer(batteryVal);
        telemetry.setRoll(flightData.roll);
        telemetry.setPitch(flightData.pitch);
        telemetry.setYaw(flightData.yaw);
        telemetry.setLandFinish(-1);
        telemetry.setArmed(flightData.armed);
        telemetry.setSatellitesNum(flightData.satellites);
        telemetry.setGpsFine(statusBits[7]);
        telemetry.setGpsQuality(-1);
        telemetry.setInsInitOk(flightData.insInitOk);
        telemetry.setBaroInitOk(flightData.baroInitOk);
        telemetry.setMagInitOk(flightData.magInitOk);
        telemetry.setGpsInitOk(flightData.gpsInitOk);
        telemetry.setRcErr(flightData.rcErr);
        telemetry.setHeadnessMode(flightData.headlessMode);
        telemetry.setFlowInitOk(-1);
        telemetry.setIMUAccFlag(-1);
        telemetry.setMagErr(-1);
    }

    // The screen's jobs. One command slot: 0x68 01 take-off, 02 land, 04 stop, 08 headless toggle,
    // 0x24 cancel; 0x66 01/02/03 accelerometer/compass/gyro calibration; 0x67 GPS mode.

    @Override
    protected void applySticks() {
        // Channels 0, 1 and 3 are adjusted with the roll, pitch and yaw trims; channel 2 is copied
        // untrimmed. buildStatusPacket then sends them in the order 2, 1, 3, 4.
        stickChannel1 = trimmedChannel(0, flightData.trimRoll);
        stickChannel2 = trimmedChannel(1, flightData.trimPitch);
        stickChannel3 = (byte) channels[2];
        stickChannel4 = trimmedChannel(3, flightData.trimYaw);
    }

    @Override
    public void takeOff() {
        setCmdModeOne();
    }

    @Override
    public void land() {
        setCmdModeTwo();
    }

    @Override
    public void emergencyStop() {
        setCmdModeFour();
    }

    @Override
    public void setHeadless(boolean headless) {
        setCmdModeEight();
    }

    @Override
    public void calibrate() {
        setCalibArgTwo();
    }

    @Override
    public void calibrateInertial() {
        setCalibArgOne();
    }

    @Override
    public void calibrateGyro() {
        setCalibArgThree();
    }

    @Override
    public void setStatusBit5(boolean on) {
        setRecordFlag(on);
    }

    /** The missions (0x6C, 0x6E) repeat until the drone acknowledges them, so only the commands are cleared. */
    @Override
    public void resetCommands() {
        clearFlags();
    }

    /**
     * Clearing followMode first means a later sendFollow cannot restart the position stream;
     * resetLink then queues the 0x24 command.
     */
    @Override
    public void cancelAutoFlight() {
        followMode = false;
        resetLink();
    }

    @Override
    public void setFlyMode(byte mode) {
        setHeaderArg(mode);
    }

    @Override
    public void setGimbal(int pitch, int value) {
        setPidParams(pitch, value);
    }

    /**
     * Copies followMode into followActive. When followMode is off, the position stream is also
     * stopped, so later calls to sendPhoneLocation store positions without sending them.
     */
    @Override
    public void sendFollow(boolean send) {
        followActive = followMode;
        if (!followMode) {
            setLinkState(false);
        }
    }

    @Override
    public boolean isFollowActive() {
        return followActive;
    }

    /**
     * Stores the position and re-enables the 0x6D stream, which goes out on light packets only
     * while follow is active.
     */
    @Override
    public void sendPhoneLocation(int lat, int lon, int height, int speed) {
        setVectorParams(lat, lon, height, speed);
        setLinkState(true);
    }

    @Override
    public void setWaypointCount(int count) {
        allocWaypoints(count);
    }

    /**
     * index selects the waypoint slot; setWaypointCount must already have sized the buffer for at
     * least index + 1 entries.
     */
    @Override
    public void buildJoystickPacket(int lat, int lon, int a, int b, int c, int index) {
        setWaypointEntry(lat, lon, a, b, c, index);
    }

    @Override
    public void setWaypointRunFlag(boolean on) {
        setWaypointPending(on);
    }

    /**
     * Fills the 0x6E payload; lat and lon land in bytes 3-6 and 7-10.
     */
    @Override
    public void buildTrimPacket(int a, int b, int c, int lat, int lon, int d) {
        setTargetParams(a, b, c, lat, lon, d);
    }

    @Override
    public void setSurroundFlag(boolean on) {
        setSurroundPending(on);
    }
}
