package com.pelvitec.connection;

class PeriodicTask implements Runnable {
    final ClientConnectionManager2 connection;

    PeriodicTask(ClientConnectionManager2 manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Delegates entirely; the disconnect decision is made by the manager.
        this.connection.checkForTriggerDisconnect();
    }
}
