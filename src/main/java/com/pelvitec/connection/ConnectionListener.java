package com.pelvitec.connection;

/**
 * onConnected is the link coming up (TransportConnection's socket opened, ConnectionState reaching
 * CONNECTED), onDisconnected the link going down.
 */
public interface ConnectionListener {
    void onDisconnected();

    void onConnected();
}
