/*
 * Sends a Request and returns its Response, with an optional timeout, and failures come back as
 * ConnectorException. It also controls keep-alive, closing and which RequestListeners are
 * registered.
 */
package com.pelvitec.activesync.http;

/**
 * HttpClient2
 *
 */
public interface HttpClient2 {


    Response execute(Request request) throws ConnectorException;

    Response execute(Request request, int timeout) throws ConnectorException;


    void close();

    void setKeepAlive(boolean keepAlive);

    void addListener(RequestListener listener);

    void removeListener(RequestListener listener);
}
