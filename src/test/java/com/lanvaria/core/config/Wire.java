package com.lanvaria.core.config;

import com.lanvaria.core.callback.CommChannel;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** The drone's side in the protocol tests: hex text, incoming frames, and a channel that records each call. */
final class Wire {
    static final int LAT = 225431234, LON = 1139876543;

    private Wire() {
    }

    /** Records each call as name(args), e.g. "setCompassCalib(1, 1, -1)". */
    static CommChannel recorder(List<String> calls) {
        return (CommChannel) Proxy.newProxyInstance(CommChannel.class.getClassLoader(), new Class<?>[]{CommChannel.class},
                (proxy, method, args) -> {
                    String a = args == null ? "" : Arrays.toString(args);
                    calls.add(method.getName() + "(" + (a.isEmpty() ? "" : a.substring(1, a.length() - 1)) + ")");
                    return null;
                });
    }

    static String msg(int resId) {
        return "showMessage(" + resId + ")";
    }

    static byte[] hex(String text) {
        String[] parts = text.trim().split(" +");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte xor(byte[] data, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= data[i];
        }
        return x;
    }

    /** The frame from header, then payload, then the XOR of everything from index csFrom on. */
    private static byte[] frame(int[] header, int csFrom, int[] payload) {
        byte[] out = new byte[header.length + payload.length + 1];
        for (int i = 0; i < header.length + payload.length; i++) {
            out[i] = (byte) (i < header.length ? header[i] : payload[i - header.length]);
        }
        out[out.length - 1] = xor(out, csFrom, out.length - 1);
        return out;
    }

    /** GpsProtocol's reply: "FH>", type, length (LE 16), payload, XOR from the type on. */
    static byte[] fh(int type, int... payload) {
        return frame(new int[]{0x46, 0x48, 0x3E, type, payload.length, 0}, 3, payload);
    }

    /** GpsProtocol2's reply: FF FE, length (type + payload + checksum), type, payload, XOR from the length on. */
    static byte[] ff(int type, int... payload) {
        return frame(new int[]{0xFF, 0xFE, payload.length + 2, type}, 2, payload);
    }

    /** HyProtocolHandler's reply: 58, command, payload length, payload, XOR from the command on. */
    static byte[] hy(int cmd, int... payload) {
        return frame(new int[]{0x58, cmd, payload.length}, 1, payload);
    }
}
