/*
 * On the dialog's button, pauses every checked account and resumes every unchecked one, reading
 * the states from the dialog's list adapter. It then removes the dialog.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.im.AccountItem;

import java.util.ArrayList;

class PauseDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final EmailHomeActivity activity;
    final boolean checkAll;
    final ArrayList accounts;

    PauseDialogClickListener(EmailHomeActivity activity, boolean checkAll, ArrayList accounts) {
        this.activity = activity;
        this.checkAll = checkAll;
        this.accounts = accounts;
    }

    public void onClick(DialogInterface dialog, int which) {
        ListView listView = (ListView)((Dialog)dialog).findViewById(R.id.im_sign_out_accouunt_list);
        PauseAccountListAdapter adapter = (PauseAccountListAdapter)listView.getAdapter();

        int i;
        int accountId;
        boolean pauseSetting;

        // skip the "all accounts" row when it is shown
        i = checkAll ? 1 : 0;
        while (i < accounts.size())
        {
            accountId = ((AccountItem)accounts.get(i)).getAccountId();
            pauseSetting = adapter.isChecked(i);

            if (pauseSetting)
            {
                // Every listed account gets either pause or resume, even if its state did not
                // change, and each one is looked up by id.
                activity.accountManager.getAccount(accountId).pause();
            }
            else {
                activity.accountManager.getAccount(accountId).resume();
            }
            i++;
        }

        // Removing the dialog, rather than only dismissing it, means it is created again the next
        // time it is shown.
        activity.removeDialog(R.id.account_menu_pause);
    }
}
