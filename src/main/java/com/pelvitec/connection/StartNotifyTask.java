package com.pelvitec.connection;

class StartNotifyTask implements Runnable {
    final ClientConnectionManager connection;

    StartNotifyTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Only posts WHAT_RECONNECT; the handler's looper thread does the work.
        this.connection.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_RECONNECT);
    }
}
