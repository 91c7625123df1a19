package com.pelvitec.util;

import com.pelvitec.codec.VarInt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The report marshaller's buffer: numbers in adaptive (variable-length) form as codec/VarInt
 * writes them, fixed-width values big-endian, strings as UTF-8 length and bytes.
 */
public class EncoderByteArrayOutputStream extends ByteArrayOutputStream {

    public EncoderByteArrayOutputStream(int size) {
        super(size);
    }

    public void writeAdaptive(long value) {
        while ((value & ~0x7FL) != 0) {
            write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        write((int) value);
    }

    public void writeUTF(String value) {
        byte[] b = utf8(value);
        writeAdaptive(b.length);
        write(b, 0, b.length);
    }

    public void writeByte(byte value) {
        write(value);
    }

    public void writeShort(short value) {
        write(value >> 8);
        write(value);
    }

    public void writeInt(int value) {
        write(value >> 24);
        write(value >> 16);
        write(value >> 8);
        write(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    /** A date as its milliseconds; null as 0. */
    public void writeDate(Date value) {
        writeLong(value == null ? 0L : value.getTime());
    }

    /** A byte array as its length and bytes; null as length 0. */
    public void writeBlob(byte[] value) {
        int n = value == null ? 0 : value.length;
        writeAdaptive(n);
        if (n > 0) {
            write(value, 0, n);
        }
    }

    /** Writes the buffer to the stream and gives the number of bytes written. */
    public int dumpTo(OutputStream os) throws IOException {
        writeTo(os);
        return size();
    }

    /** The bytes writeUTF takes for the string. */
    public static int utfSize(String value) {
        return VarInt.sizeOf(value);
    }

    /** The bytes writeAdaptive takes for the value. */
    public static int adaptiveSize(long value) {
        return VarInt.encodedSize(value);
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
