/*
 * Reacts to network changes for one account. Any change in the connected flag or connection type
 * resets the ping controller. The listener then turns ping and HTTP keep-alive on or off.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.net.ping.PingControl;
import com.pelvitec.contact.SyncListener;

class ConnectionStateListener implements SyncListener {
    /**
     * Starts as false with a null type, so the first notification counts as a change unless it
     * reports disconnected with a null type.
     */
    boolean connected;
    final EasAccount account;
    ConnectionType connectionState;
    final PingControl syncController;
    final SyncSession syncService;

    ConnectionStateListener(EasAccount account, PingControl syncController,
            SyncSession syncService) {
        this.account = account;
        this.syncController = syncController;
        this.syncService = syncService;
    }

    @Override
    public void onStateChanged(boolean connected, ConnectionType state) {
        if (this.connected != connected || !(this.connectionState == state)) {
            this.syncController.reset();
        }
        this.connected = connected;
        this.connectionState = state;
        // Being connected with a NOT_CONNECTED type is treated the same as being disconnected.
        if (connected && state != ConnectionType.NOT_CONNECTED) {
            // Switching on happens only once. Ping itself starts only if the account has already
            // started; otherwise only the flag and keep-alive change.
            if (!this.account.pingEnabled) {
                this.account.pingEnabled = true;
                this.syncService.getHttpClient().setKeepAlive(true);
                if (this.account.started) {
                    this.account.startPing(this.syncService);
                }
            }
        } else if (this.account.pingEnabled) {
            this.account.pingEnabled = false;
            this.syncService.getHttpClient().setKeepAlive(false);
            this.account.stopPing(this.syncService);
        }
    }
}
