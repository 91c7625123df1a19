/*
 * Confirm listener for multi sign-out. It reads the check state of each row in the dialog's
 * account list and collects the account ids of checked rows. It then asks the activity to sign
 * each one out with the offline status text.
 */
package com.pelvitec.Z7.app.im;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.valrevio.Z7.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listener to perform the multi sign out with all the check states of the
 * accounts.
 */
class SignOutConfirmListener implements DialogInterface.OnClickListener {
    final ImHomeActivity activity;

    final ArrayList accounts;

    SignOutConfirmListener(ImHomeActivity activity, ArrayList accounts) {
        this.activity = activity;
        this.accounts = accounts;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ListView lv = (ListView) ((Dialog) dialog).findViewById(R.id.im_sign_out_accouunt_list);
        ArrayList accountIds = new ArrayList();
        SignOutAccountListAdapter listAdapter = (SignOutAccountListAdapter) lv.getAdapter();

        // With more than one row, row 0 is skipped; with exactly one row, that row is read. For 3
        // rows, rows 1 and 2 are read.
        int startIndex = listAdapter.getCount() > 1 ? 1 : 0;

        for (int x = startIndex; x < listAdapter.getCount(); x++) {
            if (listAdapter.isChecked(x)) {
                // Rows and the accounts list share positions, so accounts must be in the adapter's
                // order.
                AccountItem item = (AccountItem) accounts.get(x);
                accountIds.add(Integer.valueOf(item.getAccountId()));
            }
        }

        Iterator it = accountIds.iterator();
        while (it.hasNext()) {
            int accId = ((Integer) it.next()).intValue();
            // Each checked account gets its own sign-out call, in the order the rows were read.
            activity.openSignOutActionAlert(accId,
                    activity.getString(R.string.presence_offline));
        }
    }
}
