/*
 * Listener that ignores both events; CallHomeController installs it to swallow transport-status
 * events during a call home.
 */
package com.pelvitec.connection;

class NoOpConnectionListener implements ConnectionListener {
    final CallHomeController owner;

    NoOpConnectionListener(CallHomeController callHomeController) {
        this.owner = callHomeController;
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() {
    }
}
