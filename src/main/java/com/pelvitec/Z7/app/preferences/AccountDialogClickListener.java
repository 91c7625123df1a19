/*
 * Handles a click on an account preference by building the remove-account dialog from the owning
 * activity's account manager, account id and account type plus the stored record's name, then
 * showing it.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.account.proxy.AccountRecord;

/**
 * Click-handler that shows the remove-account dialog.
 */
class AccountDialogClickListener implements Preference.OnPreferenceClickListener {
    final EmailAccountPreferencesActivity activity;
    final AccountRecord account;

    AccountDialogClickListener(EmailAccountPreferencesActivity activity, AccountRecord account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {

        // The result is cast to AlertDialog so it can be shown here, and returning true marks the
        // click as consumed.
        AlertDialog dialog = (AlertDialog) AppUtility.removeAccountDialog(activity,
                activity.accountManager, activity.accountId, account.getName(), activity.accountType);
        dialog.show();
    	    
        return true;
    }
}
