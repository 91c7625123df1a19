package com.pelvitec.connection;

class InactivityDisconnectTask implements Runnable {
    final ClientConnectionManager connection;

    InactivityDisconnectTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Policy picks between dropping the relay link now and restarting registration in place.
        if (this.connection.connectionPolicy.isDisconnectEnabled()) {
            this.connection.disconnectNow(false);
        } else {
            this.connection.keepaliveManager.onConnected();
        }
    }
}
