/*
 * Relay link stages, in the order ConnectionState moves through them.
 */
package com.pelvitec.connection;

enum ConnectionStatus {
    NOT_CONNECTED,
    CONNECTED_AUTH_PENDING,
    CONNECTED_VALIDATION_PENDING,
    CONNECTED
}
