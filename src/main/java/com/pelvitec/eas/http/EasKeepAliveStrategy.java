package com.pelvitec.eas.http;

import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;

/**
 * Keeps an idle EAS connection for the time the server's Keep-Alive header gives, else until the
 * connection manager closes it.
 */
public class EasKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
}
