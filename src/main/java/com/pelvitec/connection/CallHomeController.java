/*
 * Runs a 'call home': a relay connection made through the manager while its regular connect
 * handling is set aside. callHome does nothing but restart callHomeTrigger while data roaming.
 * Otherwise it diverts transport-status and relayHost events to its own two listeners and
 * connects. onCallHomeDone then ends the call: it disconnects and leaves the reset to the
 * relayHost listener, or resets at once if the link is down.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.network.NetworkUtils;
import com.pelvitec.Z7.shared.Z7Logger;

class CallHomeController {
    final ClientConnectionManager manager;
    private final ConnectionListener connectCallback;
    private final ConnectionListener disconnectCallback;
    /**
     * True from callHome's connect until onCallHomeDone; the roaming path leaves it unchanged.
     */
    private boolean connecting;

    CallHomeController(ClientConnectionManager manager) {
        this.manager = manager;
        this.connectCallback = new NoOpConnectionListener(this);
        this.disconnectCallback = new CallHomeDisconnectListener(this);
    }

    public void callHome() {
        if (NetworkUtils.isDataRoaming(this.manager.clientContext.getContext())) {
            Z7Logger.fine("Z7ClientConnectionManager", "'Call home': not done since we are in roaming. Restarting timer");
            this.manager.callHomeTrigger.observeActivity();
            return;
        }
        Z7Logger.info("Z7ClientConnectionManager", "'Call home': connecting");
        this.connecting = true;
        // Overrides are installed before connect, so its start and stop events reach them instead
        // of the regular listeners.
        this.manager.getTransportStatus().setCallback(this.connectCallback);
        this.manager.relayHost.setCallback(this.disconnectCallback);
        this.manager.connect();
    }

    public void onCallHomeDone() {
        Z7Logger.fine("Z7ClientConnectionManager", "'Call home': done. Disconnecting from relay");
        this.connecting = false;
        // A link still pending validation also counts as up here, so it is disconnected too.
        if (this.manager.getTransportStatus().isConnectedOrValidating()) {
            this.manager.disconnectNow(true);
            return;
        }
        // Same two steps CallHomeDisconnectListener runs, done here because no disconnect event
        // will come.
        this.manager.markCallHomeDisconnect();
        resetCallHome();
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    /**
     * Clearing both overrides lets the regular listeners receive events again; the timer then
     * restarts.
     */
    final void resetCallHome() {
        this.manager.getTransportStatus().setCallback(null);
        this.manager.relayHost.setCallback(null);
        this.manager.callHomeTrigger.observeActivity();
    }
}
