/*
 * Runnable that calls checkForTriggerDisconnect on the manager, on whatever thread runs it.
 */
package com.pelvitec.connection;

class InactivityCheckTask implements Runnable {
    final ClientConnectionManager manager;

    InactivityCheckTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.checkForTriggerDisconnect();
    }
}
