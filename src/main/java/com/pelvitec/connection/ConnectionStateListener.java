package com.pelvitec.connection;

import android.os.Message;

import com.pelvitec.protocol.Result;

class ConnectionStateListener implements ConnectionListener {
    final ClientConnectionManager2 connection;

    ConnectionStateListener(ClientConnectionManager2 manager) {
        this.connection = manager;
    }

    @Override
    public void onStop() {
        // Posts the disconnect result only if the transport status still reads connected when the
        // stop arrives.
        if (this.connection.getTransportStatus().isConnected()) {
            Message.obtain(this.connection.messageHandler, 14, Result.RELAY_DISCONNECTED).sendToTarget();
        }
    }

    @Override
    public void onStart() {
        // Resets reconnect state and halts retries before marking the link as awaiting
        // authorization.
        this.connection.reconnectState.reset();
        this.connection.reconnectTrigger.stop();
        this.connection.getTransportStatus().onConnectedAwaitingAuth();
        if (this.connection.transportConfig.isInactivityTimeoutEnabled()) {
            this.connection.inactivityTrigger.start();
        }
    }
}
