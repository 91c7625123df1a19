package com.pelvitec.util;

import java.util.Arrays;

/**
 * Byte array helpers: hex text, big-endian ints, comparison.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    /** Lower-case hex text of the bytes; null for null. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] c = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            c[2 * i] = HEX[(data[i] >> 4) & 0xF];
            c[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(c);
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    /** True when both are null or hold the same bytes. */
    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
