package com.pelvitec.Z7.app.email;

/**
 * Posted to run later; it re-registers the account listener only when accountId still equals the
 * captured account.
 */
class DelayedRefresh implements Runnable {

    final EmailListUpdater owner;
    final int accountId;

    DelayedRefresh(EmailListUpdater updater, int msAccountId) {
        owner = updater;
        accountId = msAccountId;
    }

    @Override
    public void run() {
        // ensure account didn't change meanwhile
        if (owner.activity.accountId == accountId) {
            owner.activity.registerAccountListener();
        }
    }
}
