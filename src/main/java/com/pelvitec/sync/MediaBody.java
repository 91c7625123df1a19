package com.pelvitec.sync;

/**
 * A delivered item body: its content type and its bytes.
 */
public class MediaBody {
    public final String contentType;
    public final byte[] data;

    public MediaBody(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }
}
