/*
 * A response body that is read as a stream, with a separate declared length and an explicit close.
 */
package com.pelvitec.activesync.http;

import java.io.InputStream;

/**
 * Response Entity
 *
 */
public interface ResponseEntity extends Entity {

    InputStream getStream() throws ConnectorException;

    long getDeclaredLength();

    void close() throws ConnectorException;
}
