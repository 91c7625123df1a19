package com.pelvitec.connection;

class ReconnectRequestTask implements Runnable {
    final ClientConnectionManager connection;

    ReconnectRequestTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Only posts WHAT_RECONNECT; the handler's looper thread does the work.
        this.connection.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_RECONNECT);
    }
}
