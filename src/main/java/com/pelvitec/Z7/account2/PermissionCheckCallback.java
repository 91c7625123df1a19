/*
 * Roaming step of the account check: a true answer moves on to the pause check through runCheck,
 * and a false one ends the chain by passing false to the final callback. The account may be null.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.account2.AccountService;

class PermissionCheckCallback implements Callback {
    final AccountServiceImpl owner;
    final Callback callback;
    final AccountService accountRecord;

    PermissionCheckCallback(AccountServiceImpl owner, Callback callback, AccountService accountRecord) {
        this.owner = owner;
        this.callback = callback;
        this.accountRecord = accountRecord;
    }

    public void onResult(Boolean proceed) {
        if (proceed) owner.runCheck(callback, accountRecord);
        else callback.onResult(false);
    }

    @Override
    public void onResult(Object result) {
        onResult((Boolean) result);
    }
}
