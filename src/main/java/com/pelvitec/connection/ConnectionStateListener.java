package com.pelvitec.connection;

import com.pelvitec.util.ErrorCode;
import android.os.Message;


class ConnectionStateListener implements ConnectionListener {
    final ClientConnectionManager connection;

    ConnectionStateListener(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void onDisconnected() {
        // Posts the disconnect result only if the transport status still reads connected when the
        // stop arrives.
        if (this.connection.getTransportStatus().isConnected()) {
            Message.obtain(this.connection.messageHandler, ClientConnectionManager.WHAT_CONNECTION_LOST, ErrorCode.CONNECTION_CLOSED).sendToTarget();
        }
    }

    @Override
    public void onConnected() {
        // Resets reconnect state and halts retries before marking the link as awaiting
        // authorization.
        this.connection.reconnectBackoff.resetAttempts();
        this.connection.reconnectTrigger.disable();
        this.connection.getTransportStatus().onConnectedAwaitingAuth();
        if (this.connection.transportConfig.isPushEnabled()) {
            this.connection.inactivityTrigger.observeActivity();
        }
    }
}
