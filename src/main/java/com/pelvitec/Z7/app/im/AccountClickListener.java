/*
 * Click listener that opens the presence menu for one account: each click hands the stored account
 * to the adapter's showPresenceMenu.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

/**
 * Common click listener class for accounts.
 */
class AccountClickListener implements View.OnClickListener {
    final ImHomeActivity.AccountsImHomeAdapter adapter;

    final SpinnerController account;

    AccountClickListener(ImHomeActivity.AccountsImHomeAdapter adapter, SpinnerController account) {
        this.adapter = adapter;
        this.account = account;
    }

    @Override
    public void onClick(final android.view.View v) {
        adapter.showPresenceMenu(account);
    }
}
