/*
 * Wraps an InputStream as request content with a length supplied by the caller. HttpHelper passes
 * -1 when the stream cannot report how many bytes are available.
 */
package com.pelvitec.activesync.http;

import java.io.InputStream;

/**
 * StreamEntity
 *
 */
public class StreamEntity implements Entity {

    private InputStream stream;
    private long length;

    public StreamEntity(InputStream stream, long declaredLength) {
        this.stream = stream;
        this.length = declaredLength;
    }

    public Object getContent() {
        return stream;
    }

    public long getLength() {
        return length;
    }
}
