package com.pelvitec.connection;

class RevalidationTask implements Runnable {
    final ClientConnectionManager connection;

    RevalidationTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        if (this.connection.getTransportStatus().isConnected() && this.connection.validationState.isValidationRequired()) {
            this.connection.messageHandler.sendEmptyMessage(ClientConnectionManager.WHAT_CHECK_VALIDATION);
        }
        // Runs every time, even when nothing was posted, so the schedule is always recomputed.
        this.connection.updateRevalidationTrigger();
    }
}
