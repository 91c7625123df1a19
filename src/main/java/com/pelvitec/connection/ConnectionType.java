/*
 * Kind of endpoint connection ConnectionFactory builds: connected or connectionless.
 */
package com.pelvitec.connection;

public enum ConnectionType {
    CONNECTED,
    CONNECTIONLESS
}
