/*
 * Holds two flags that gate triggering; canTrigger is true only when neither is set.
 * triggerDisconnect sets the pending flag and either schedules a disconnect or, when policy
 * disables disconnects, calls keepaliveManager.onConnected; clearTriggers and triggerReceived
 * clear that flag. noConnectionReceived sets the other flag and reports NO_CONNECTION, and
 * connectionAvailable clears it.
 */
package com.pelvitec.connection;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.shared.Z7Logger;

public class ConnectionTriggers {
    final ClientConnectionManager manager;
    private boolean disconnectPending;
    private boolean noConnection;

    public ConnectionTriggers(ClientConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * Clears only disconnectPending; noConnection stays set until connectionAvailable.
     */
    public void clearTriggers() {
        Z7Logger.finest("Z7ClientConnectionManager", "clearTriggers");
        this.disconnectPending = false;
    }

    public void triggerReceived() {
        Z7Logger.finest("Z7ClientConnectionManager", "triggerReceived");
        clearTriggers();
    }

    public boolean canTrigger() {
        return !this.noConnection && !this.disconnectPending;
    }

    public void triggerDisconnect() {
        Z7Logger.finest("Z7ClientConnectionManager", "triggerDisconnect");
        this.disconnectPending = true;
        if (this.manager.connectionPolicy.isDisconnectEnabled()) {
            this.manager.scheduleDisconnect(true);
        } else {
            this.manager.keepaliveManager.onConnected();
        }
    }

    public void noConnectionReceived() {
        Z7Logger.finest("Z7ClientConnectionManager", "noConnection");
        this.noConnection = true;
        this.manager.reportStatus(Result.NO_CONNECTION);
    }

    public void connectionAvailable() {
        Z7Logger.finest("Z7ClientConnectionManager", "connectionAvailable");
        this.noConnection = false;
    }

    public boolean hasConnection() {
        return !this.noConnection;
    }
}
