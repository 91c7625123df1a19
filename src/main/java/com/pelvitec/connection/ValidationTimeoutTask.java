/*
 * Runnable that posts WHAT_VALIDATION_TIMEOUT, so the manager's handler thread handles the
 * timeout.
 */
package com.pelvitec.connection;

class ValidationTimeoutTask implements Runnable {
    final ClientConnectionManager manager;

    ValidationTimeoutTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_VALIDATION_TIMEOUT);
    }
}
