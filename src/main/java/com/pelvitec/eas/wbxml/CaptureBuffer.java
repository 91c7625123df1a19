/*
 * Directs the inherited OutputSink output into an in-memory byte buffer, which can be read back as
 * a String in the platform charset or as bytes.
 */
package com.pelvitec.eas.wbxml;

import java.io.ByteArrayOutputStream;

public class CaptureBuffer extends OutputSink {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public CaptureBuffer() {
        this(true);
    }

    public CaptureBuffer(boolean useSystemOutAndErr) {
        super();
        setOutput(buffer);
    }

    public String toString() {
        return buffer.toString();
    }

    /**
     * Returns a new array on each call, holding every byte written so far.
     */
    public byte[] copyBytes() {
        return buffer.toByteArray();
    }

    public byte[] toByteArray() {
        return copyBytes();
    }
}
