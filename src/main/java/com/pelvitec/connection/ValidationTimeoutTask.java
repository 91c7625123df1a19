package com.pelvitec.connection;

class ValidationTimeoutTask implements Runnable {
    final ClientConnectionManager connection;

    ValidationTimeoutTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Posts to the handler, so the work runs on its looper thread.
        this.connection.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_VALIDATION_TIMEOUT);
    }
}
