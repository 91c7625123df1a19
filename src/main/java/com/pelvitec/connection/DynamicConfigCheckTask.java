package com.pelvitec.connection;

class DynamicConfigCheckTask implements Runnable {
    final ClientConnectionManager connection;

    DynamicConfigCheckTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // While disconnected nothing is posted; the trigger is rearmed to check again later.
        if (this.connection.getTransportStatus().isConnected()) {
            this.connection.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_CHECK_VERSION);
        } else {
            this.connection.dynamicConfigTrigger.observeActivity();
        }
    }
}
