package com.pelvitec.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its own buffer: getByteArray() gives the buffer without
 * a copy, of which the first size() bytes are valid.
 */
public class AccessibleByteArrayOutputStream extends ByteArrayOutputStream {

    public AccessibleByteArrayOutputStream() {
        super();
    }

    public AccessibleByteArrayOutputStream(int size) {
        super(size);
    }

    public byte[] getByteArray() {
        return buf;
    }
}
