/*
 * Runnable: when the link is fully connected it posts WHAT_CHECK_VERSION to the manager's handler;
 * otherwise it calls observeActivity on dynamicConfigTrigger instead.
 */
package com.pelvitec.connection;

class DynamicConfigCheckTask implements Runnable {
    final ClientConnectionManager manager;

    DynamicConfigCheckTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.getTransportStatus().isConnected()) {
            this.manager.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_CHECK_VERSION);
        } else {
            this.manager.dynamicConfigTrigger.observeActivity();
        }
    }
}
