/*
 * Callback for an account request that treats the result as a Boolean and stops the account's
 * spinner only when it is false.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.account2.Callback;

/**
 * Callback that stops the account's spinner on a false result.
 */
class AccountStatusCallback implements Callback {
    final ImHomeActivity.AccountsImHomeAdapter adapter;

    final SpinnerController account;

    AccountStatusCallback(ImHomeActivity.AccountsImHomeAdapter adapter, SpinnerController account) {
        this.adapter = adapter;
        this.account = account;
    }

    @Override
    public void onResult(Object result) {
        // The cast assumes a Boolean result. Another type throws ClassCastException here, and null
        // fails in onBooleanResult.
        onBooleanResult((Boolean)result);
    }

    public void onBooleanResult(final Boolean result) {
        if (result.booleanValue() == false) {
            account.stopSpinning();
        }
    }
}
