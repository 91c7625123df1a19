/*
 * The body of a request or response, exposed as an untyped object plus a length.
 */
package com.pelvitec.activesync.http;

/**
 * Entity
 */
public interface Entity {

    Object getContent() throws ConnectorException;

    long getLength();
}
