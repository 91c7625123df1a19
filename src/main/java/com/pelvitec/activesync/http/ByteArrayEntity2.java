package com.pelvitec.activesync.http;

/**
 * Wraps a byte array as request content. The length is the array's length, read on each call.
 */
public class ByteArrayEntity2 implements Entity {

    private byte[] bytes;

    public ByteArrayEntity2(byte[] bytes) {
        this.bytes = bytes;
    }

    public Object getContent() {
        return bytes;
    }

    public long getLength() {
        return bytes.length;
    }
}
