/*
 * Regular listener linking link events to the manager. On connect it resets the reconnect backoff,
 * disables the reconnect timer and moves the status to auth-pending. If push is enabled it also
 * starts the inactivity timer.
 */
package com.pelvitec.connection;

import com.pelvitec.util.ErrorCode;
import android.os.Message;


class ConnectionStateListener implements ConnectionListener {
    final ClientConnectionManager manager;

    ConnectionStateListener(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDisconnected() {
        // Posts the loss only if the status still reads fully CONNECTED; a link dropped while auth
        // or validation was pending posts nothing.
        if (this.manager.getTransportStatus().isConnected()) {
            Message.obtain(this.manager.messageHandler, ClientConnectionManager.WHAT_CONNECTION_LOST, ErrorCode.CONNECTION_CLOSED).sendToTarget();
        }
    }

    @Override
    public void onConnected() {
        this.manager.reconnectBackoff.resetAttempts();
        this.manager.reconnectTrigger.disable();
        this.manager.getTransportStatus().onConnectedAwaitingAuth();
        if (this.manager.transportConfig.isPushEnabled()) {
            this.manager.inactivityTrigger.observeActivity();
        }
    }
}
