package com.pelvitec.connection;

class ReconnectRequestTask implements Runnable {
    final ClientConnectionManager manager;

    ReconnectRequestTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Only posts WHAT_RECONNECT; the handler's looper thread does the work.
        this.manager.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_RECONNECT);
    }
}
