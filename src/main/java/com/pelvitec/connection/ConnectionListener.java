package com.pelvitec.connection;

/**
 * onStop is the link coming up (TransportConnection's socket opened, ConnectionState reaching
 * CONNECTED), onStart the link going down, as the implementations log them (onConnect,
 * onDisconnect).
 */
public interface ConnectionListener {
    void onStart();

    void onStop();
}
