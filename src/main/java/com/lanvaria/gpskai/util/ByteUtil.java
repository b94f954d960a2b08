package com.lanvaria.gpskai.util;

/**
 * Byte and bit helpers for the flight protocols. A bit array has 8 entries of 0 or 1, index 0
 * being the most significant bit. Each name has one meaning; some meanings have several names.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** [i] = bit (7 - i) of b. */
    public static byte[] toBits(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((b >> (7 - i)) & 1);
        }
        return bits;
    }

    public static byte[] bitsOf(byte b) {
        return toBits(b);
    }

    public static byte[] byteToBits(byte b) {
        return toBits(b);
    }

    /** The first argument is the most significant bit; only the low bit of each is used. */
    public static byte fromBits(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        return (byte) ((b7 & 1) << 7 | (b6 & 1) << 6 | (b5 & 1) << 5 | (b4 & 1) << 4
                | (b3 & 1) << 3 | (b2 & 1) << 2 | (b1 & 1) << 1 | (b0 & 1));
    }

    public static byte bitsToByte(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        return fromBits(b7, b6, b5, b4, b3, b2, b1, b0);
    }

    /** Unsigned 16 bits, high byte first. */
    public static int toUInt16(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    public static int bytesToShort(byte hi, byte lo) {
        return toUInt16(hi, lo);
    }

    public static int bytesToInt(byte hi, byte lo) {
        return toUInt16(hi, lo);
    }

    public static int bytesToShort(byte[] b) {
        return toUInt16(b[0], b[1]);
    }

    /** Signed 16 bits, low byte first. */
    public static short bytesToShortSigned(byte lo, byte hi) {
        return (short) toUInt16(hi, lo);
    }

    /** Unsigned 32 bits, first argument most significant. */
    public static long bytesToInt(byte b3, byte b2, byte b1, byte b0) {
        return (long) (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }

    /** Unsigned 32 bits, first argument least significant. */
    public static long readInt32(byte b0, byte b1, byte b2, byte b3) {
        return bytesToInt(b3, b2, b1, b0);
    }

    public static long bytesToLong(byte b0, byte b1, byte b2, byte b3) {
        return readInt32(b0, b1, b2, b3);
    }

    /** Big-endian: most significant byte first. */
    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Little-endian: least significant byte first. */
    public static byte[] intToBytes4(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** The low 16 bits, least significant byte first. */
    public static byte[] intToBytes2(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static byte[] shortToBytes(int v) {
        return intToBytes2(v);
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
