package com.pelvitec.eas.http;

import org.apache.http.impl.DefaultConnectionReuseStrategy;

/**
 * Keeps a connection open for the next EAS request when the response lets HTTP/1.1 keep it
 * (no "Connection: close", a delimited body).
 */
public class EasConnectionReuseStrategy extends DefaultConnectionReuseStrategy {
}
