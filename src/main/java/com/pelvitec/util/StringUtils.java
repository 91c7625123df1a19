package com.pelvitec.util;

/**
 * The older layer's names for the byte helpers of ByteUtils.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static String toHexString(byte[] data) {
        return ByteUtils.encode(data);
    }

    public static boolean compareByteArrays(byte[] a, byte[] b) {
        return ByteUtils.areEqual(a, b);
    }
}
