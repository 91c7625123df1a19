/*
 * Runs a pending reconnect at most once: it clears the account's reconnectPending flag and, only
 * if the flag was set, prepares the transport and schedules an email sync.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;

class ReconnectTask implements Runnable {
    final EasAccount account;

    ReconnectTask(EasAccount account) {
        this.account = account;
    }

    @Override
    public void run() {
        // The flag is tested and cleared together under the account lock, so if several of these
        // tasks are queued, only the first one schedules the sync.
        synchronized (this.account.lock) {
            if (!this.account.reconnectPending) {
                return;
            }
            this.account.reconnectPending = false;
        }
        Z7Logger.fine("EASAccount",
                "EAS reconnect triggered. Starting folder sync...");
        // The transport preparation and sync scheduling run after the lock is released.
        this.account.getSyncContext().getTransport().beforeRequest();
        this.account.getSyncHandler().scheduleEmailsSync(null);
    }
}
