package com.pelvitec.connection;

class InactivityCheckTask implements Runnable {
    final ClientConnectionManager connection;

    InactivityCheckTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Delegates entirely; the disconnect decision is made by the manager.
        this.connection.checkForTriggerDisconnect();
    }
}
