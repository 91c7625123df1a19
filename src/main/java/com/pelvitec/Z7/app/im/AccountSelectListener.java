/*
 * Handles a choice in an account's presence dialog. The chosen position picks a presence item,
 * whose id is sent as the account's new presence together with its current status text.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Listener for the presence choice of an account.
 */
class AccountSelectListener implements DialogInterface.OnClickListener {
    final ImHomeActivity.AccountsImHomeAdapter adapter;

    final ArrayList items;

    final SpinnerController account;

    AccountSelectListener(ImHomeActivity.AccountsImHomeAdapter adapter,
            ArrayList items, SpinnerController account) {
        this.adapter = adapter;
        this.items = items;
        this.account = account;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        PresenceItem item = (PresenceItem) items.get(which);
        // A missing presence text is sent as an empty string, so the update never carries null.
        String status = account.presenceText != null ? account.presenceText : "";
        adapter.sendPresenceUpdate(account, item.getItemId(), status);
    }
}
