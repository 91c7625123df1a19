package com.pelvitec.connection;

class StartNotifyTask implements Runnable {
    final ClientConnectionManager connection;

    StartNotifyTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Only posts message 1; the handler's looper thread does the work.
        this.connection.messageHandler.sendEmptyMessage(1);
    }
}
