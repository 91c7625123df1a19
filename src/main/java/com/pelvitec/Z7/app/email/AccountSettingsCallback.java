/*
 * Opens the email account preferences screen once an asynchronous service-state query returns its
 * flags. onResult reads two flags from the result and logs them. It then builds an intent carrying
 * the account id and type. The contact and calendar sync preferences are offered only when their
 * flag is set and an account can be found for the id.
 */
package com.pelvitec.Z7.app.email;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.mail.service.FolderFlags;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.shared.Z7Logger;

final class AccountSettingsCallback implements Callback {
    final int accountId;
    final Activity activity;
    final ClientApplication application;
    final String accountType;

    AccountSettingsCallback(ClientApplication application, int accountId, String accountType, Activity activity) {
        this.application = application;
        this.accountId = accountId;
        this.accountType = accountType;
        this.activity = activity;
    }

    public void onResult(Object result) {
        FolderFlags serviceFlags;
        Account selectedAccount;
        // The result must be a FolderFlags; any other type makes this cast throw
        // ClassCastException.
        serviceFlags = (FolderFlags)result;
        final boolean contactSupported = serviceFlags.isReadSet();
        final boolean calendarSupported = serviceFlags.isFolderSet();

        Z7Logger.info("EmailHomeActivity", "launchAccountSettings got service states, contact/calendar supported="
            + contactSupported + "/" + calendarSupported);
        Intent intent;
        intent = new Intent(application, EmailAccountPreferencesActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("am_type", accountType);
        selectedAccount = AppUtility.getAccountForId(activity, application.createImSession(activity),
            accountId);
        // Both sync options depend on this lookup: if getAccountForId returns null, neither is
        // shown, even when the service reports support.
        intent.putExtra("show_contact_sync_pref", contactSupported && selectedAccount != null);
        intent.putExtra("show_calendar_sync_pref", calendarSupported && selectedAccount != null);
        activity.startActivity(intent);
    }
}
