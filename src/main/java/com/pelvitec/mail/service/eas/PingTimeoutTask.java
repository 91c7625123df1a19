/*
 * Runs when the ping timeout fires: it first prepares the transport for a request, then restarts
 * the state of the account's sync session.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Helper class to restart ping when its timeout triggers.
 */
class PingTimeoutTask implements Runnable {

    final EasAccount account;

    PingTimeoutTask(EasAccount account) {
        this.account = account;
    }

    @Override
    public void run() {
        Z7Logger.fine("EASAccount",
                "EAS ping timeout triggered. restarting ping...");
        this.account.getSyncContext().getTransport().beforeRequest();
        this.account.getSyncSession().getState().restart();
    }
}
