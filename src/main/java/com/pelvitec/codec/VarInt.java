package com.pelvitec.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A growable byte buffer that writes numbers as variable-length integers: seven bits a byte, low
 * bits first, the high bit set on every byte but the last. Values are taken as unsigned, so a
 * negative number takes the full width (5 bytes for an int, 10 for a long). Strings are written
 * as their UTF-8 length followed by the bytes.
 */
public class VarInt {

    private byte[] buf;
    private int count;

    public VarInt(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    public void reset() {
        count = 0;
    }

    public int size() {
        return count;
    }

    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void writeVarInt(int value) {
        writeVarLong(value & 0xFFFFFFFFL);
    }

    public void writeVarLong(long value) {
        ensure(10);
        while ((value & ~0x7FL) != 0) {
            buf[count++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf[count++] = (byte) value;
    }

    public void writeString(String value) {
        byte[] b = utf8(value);
        writeVarInt(b.length);
        write(b, 0, b.length);
    }

    /** Writes the buffer to the stream and gives the number of bytes written. */
    public int writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
        return count;
    }

    public byte[] toByteArray() {
        byte[] b = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }

    private void ensure(int n) {
        if (count + n > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, count + n)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }

    /** The bytes writeVarInt takes for the value. */
    public static int sizeOf(int value) {
        return encodedSize(value & 0xFFFFFFFFL);
    }

    /** The bytes writeString takes for the string. */
    public static int sizeOf(String value) {
        int n = utf8(value).length;
        return sizeOf(n) + n;
    }

    /** The bytes writeVarLong takes for the value. */
    public static int encodedSize(long value) {
        int n = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            n++;
        }
        return n;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
