/*
 * Runnable closing an inactive link with disconnectNow(false) when policy allows; otherwise it
 * calls keepaliveManager.onConnected, the fallback triggerDisconnect also uses.
 */
package com.pelvitec.connection;

class InactivityDisconnectTask implements Runnable {
    final ClientConnectionManager manager;

    InactivityDisconnectTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.connectionPolicy.isDisconnectEnabled()) {
            this.manager.disconnectNow(false);
        } else {
            this.manager.keepaliveManager.onConnected();
        }
    }
}
