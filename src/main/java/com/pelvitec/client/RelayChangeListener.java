package com.pelvitec.client;

/**
 * Told when the relay address or brand changes and the client's relay state must be reset
 * (ConnectionContext calls it before it clears the relay keys).
 */
public interface RelayChangeListener {
    void resetClient();
}
