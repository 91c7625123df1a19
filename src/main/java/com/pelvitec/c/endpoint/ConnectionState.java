/*
 * Target state an EndpointState switches between on connect and disconnect.
 */
package com.pelvitec.c.endpoint;

public enum ConnectionState {
    ONLINE,
    OFFLINE;
}
