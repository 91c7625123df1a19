/*
 * Asks for confirmation before refreshing an account's data: a click shows a Yes/No alert naming
 * the account, and only Yes, through RefreshConfirmListener, calls the activity's commitAccount.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import com.valrevio.Z7.R;
import com.pelvitec.account.proxy.AccountRecord;

/**
 * Click-handler that confirms with the user and executes the change.
 */
class RefreshDataClickListener implements Preference.OnPreferenceClickListener {
    final EmailAccountPreferencesActivity activity;
    final AccountRecord account;

    RefreshDataClickListener(EmailAccountPreferencesActivity activity, AccountRecord account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Display the confirmation dialog
        String accountName = account.getName();
        // The {0} placeholder in the message is replaced literally by the account name, so an
        // account named work turns "refresh {0}" into "refresh work"; No has a null listener, so
        // it only closes the dialog.
        new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.menu_item_refresh_data)
            .setMessage(activity.getString(R.string.settings_refresh_data).replace("{0}", accountName))
            .setPositiveButton(R.string.button_yes, new RefreshConfirmListener(this))
            .setNegativeButton(R.string.button_no, null)
            .create()
            .show();
        return true;
    }
}
