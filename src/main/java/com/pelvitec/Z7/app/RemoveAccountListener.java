/*
 * Dialog confirm handler that removes an account. It first asks the account's engine, found by id
 * in the connection manager, to sync its folders. It then removes the account by name and id
 * through AccountHelper and logs that removal is done.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.DialogInterface;

import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.shared.Z7Logger;

final class RemoveAccountListener implements DialogInterface.OnClickListener {

    final ConnectionManager accounts;
    final int accountId;
    final Context context;
    final String accountName;

    RemoveAccountListener(ConnectionManager accounts, int accountId, Context context,
      String accountName) {
        this.accounts = accounts;
        this.accountId = accountId;
        this.context = context;
        this.accountName = accountName;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        accounts.getEngine(accountId).syncFolders();
        AccountHelper.getInstance(context).removeAccount(accountName, accountId);
        Z7Logger.finest("Utility", "remove account done.");
    }

}
