/*
 * Pause step of the account check: a true answer resumes the paused account before passing true
 * on, so the remote call runs on a resumed account; false leaves it paused.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.account2.AccountService;

class StopCallback implements Callback {
    final AccountServiceImpl owner;
    final AccountService account;
    final Callback callback;

    StopCallback(AccountServiceImpl owner, AccountService account, Callback callback) {
        this.owner = owner;
        this.account = account;
        this.callback = callback;
    }

    public void onResult(Boolean stop) {
        if (stop) account.resume();
        callback.onResult(stop);
    }

    @Override
    public void onResult(Object result) {
        onResult((Boolean) result);
    }
}
