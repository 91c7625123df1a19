/*
 * Starts the account's ping state when a delayed ping alarm fires, after preparing the transport
 * for a request.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;

class DelayedPingTask implements Runnable {
    final EasAccount account;

    DelayedPingTask(EasAccount account) {
        this.account = account;
    }

    @Override
    public void run() {
        Z7Logger.info("EASAccount", "Delayed ping alarm triggered");
        SyncSession syncService = SessionManager
                .getInstance().getSession(this.account.getAccountId());
        // The session is looked up at run time by account id. If it or its state is missing, the
        // task only logs and returns.
        if (syncService != null && syncService.getState() != null) {
            this.account.getSyncContext().getTransport().beforeRequest();
            syncService.getState().start();
        } else {
            Z7Logger.fine("EASAccount",
                    "account was probably deleted. Cannot find sync service or ping controller");
        }
    }
}
