/*
 * relayHost disconnect override used during a call home: on disconnect it calls
 * markCallHomeDisconnect, then clears both overrides and restarts the timer; connect events are
 * ignored.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.shared.Z7Logger;

class CallHomeDisconnectListener implements ConnectionListener {
    final CallHomeController owner;

    CallHomeDisconnectListener(CallHomeController callHomeController) {
        this.owner = callHomeController;
    }

    @Override
    public void onDisconnected() {
        Z7Logger.info("Z7ClientConnectionManager", "'Call home': Disconnect done. Restarting timer");
        this.owner.manager.markCallHomeDisconnect();
        this.owner.resetCallHome();
    }

    @Override
    public void onConnected() {
    }
}
