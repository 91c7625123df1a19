package com.pelvitec.connection;

class PeriodicTask implements Runnable {
    final ClientConnectionManager connection;

    PeriodicTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Delegates entirely; the disconnect decision is made by the manager.
        this.connection.checkForTriggerDisconnect();
    }
}
