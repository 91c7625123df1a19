package com.pelvitec.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tag/value pairs that TlvWriter writes: a one-byte tag, then the value as a
 * variable-length integer (VarInt's form).
 */
public class TlvReader {

    private final InputStream in;

    public TlvReader(InputStream in) {
        this.in = in;
    }

    /** The next tag byte (0-255), or -1 at the end of the stream. */
    public int readTag() throws IOException {
        return in.read();
    }

    public long readLong() throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Variable-length integer too long");
    }
}
