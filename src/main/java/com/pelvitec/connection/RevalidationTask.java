/*
 * Runnable: posts WHAT_CHECK_VALIDATION only when connected and validation is required, then calls
 * updateRevalidationTrigger in every case.
 */
package com.pelvitec.connection;

class RevalidationTask implements Runnable {
    final ClientConnectionManager manager;

    RevalidationTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.getTransportStatus().isConnected() && this.manager.validationState.isValidationRequired()) {
            this.manager.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_CHECK_VALIDATION);
        }
        this.manager.updateRevalidationTrigger();
    }
}
