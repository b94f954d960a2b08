package com.lanvaria.core.config;

/**
 * Builds the frames of the GPS module's firmware update. Every frame, the module's replies too,
 * is 0x99, a command byte, the payload's length (2 bytes, low first), the payload, and a checksum
 * byte (the sum of all bytes before it). The phone sends:
 * <ul>
 * <li>0xF0 handshake, no payload; the module answers 0xFB with its type (2 bytes, low first) and
 * its software and hardware versions (4 bytes each, low first);</li>
 * <li>0xF1 header: the firmware's length (4 bytes), its number of packets and the packet size
 * (2 bytes each), low bytes first; the module answers 0xFC (send from packet 0);</li>
 * <li>0xF2 data: the packet's index (2 bytes, low first) and its PACKET_SIZE bytes of firmware
 * (fewer in the last one); the module answers 0xFD with the index it wants next (2 bytes, low
 * first), or 0xFE when it has the whole firmware.</li>
 * </ul>
 */
public class UpdatePacketBuilder {
    public static final int CMD_HANDSHAKE = 0xF0;
    public static final int CMD_HEADER = 0xF1;
    public static final int CMD_DATA = 0xF2;
    public static final int PACKET_SIZE = 128;

    private byte[] firmware = new byte[0];
    private int totalLength;
    private int packetIndex;

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
    }

    /** How many bytes of the firmware are sent. */
    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    /** The packet that buildDataPacket builds. */
    public void setPacketIndex(int packetIndex) {
        this.packetIndex = packetIndex;
    }

    private int getPacketCount() {
        return (totalLength + PACKET_SIZE - 1) / PACKET_SIZE;
    }

    public byte[] buildHandshakePacket() {
        return frame(CMD_HANDSHAKE, new byte[0]);
    }

    public byte[] buildHeaderPacket() {
        int count = getPacketCount();
        return frame(CMD_HEADER, new byte[]{
                (byte) totalLength, (byte) (totalLength >> 8), (byte) (totalLength >> 16), (byte) (totalLength >> 24),
                (byte) count, (byte) (count >> 8),
                (byte) PACKET_SIZE, (byte) (PACKET_SIZE >> 8)});
    }

    public byte[] buildDataPacket() {
        int start = Math.min(packetIndex * PACKET_SIZE, totalLength);
        int length = Math.min(PACKET_SIZE, totalLength - start);
        byte[] payload = new byte[2 + length];
        payload[0] = (byte) packetIndex;
        payload[1] = (byte) (packetIndex >> 8);
        System.arraycopy(firmware, start, payload, 2, length);
        return frame(CMD_DATA, payload);
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0x99;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
