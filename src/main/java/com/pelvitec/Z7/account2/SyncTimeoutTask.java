/*
 * Fires when a sync start got no completion in time. It drops its own pendingSyncs entry and
 * clears the account's syncing_email flag.
 */
package com.pelvitec.Z7.account2;


class SyncTimeoutTask implements Runnable {

    final AccountEventsHandler owner;
    final int accountId;

    SyncTimeoutTask(AccountEventsHandler accountEventsHandler, int id) {
        owner = accountEventsHandler;
        accountId = id;
    }

    @Override
    public void run() {
        owner.pendingSyncs.remove(accountId);
        AccountService account = owner.registrar.store.getAccount(accountId);
        account.toggleState("syncing_email", false);
    }

}
