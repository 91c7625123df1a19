package com.pelvitec.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes tag/value pairs: write(tag) puts the tag byte, writeLong the value as a variable-length
 * integer (VarInt's form, VarInt.encodedSize bytes).
 */
public class TlvWriter {

    private final OutputStream out;

    public TlvWriter(OutputStream out) {
        this.out = out;
    }

    public void write(int tag) throws IOException {
        out.write(tag);
    }

    public void writeLong(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
