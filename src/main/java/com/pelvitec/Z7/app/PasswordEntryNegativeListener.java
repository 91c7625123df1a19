/*
 * Negative-button handler for a password entry dialog that sends the user to the inbox, the same
 * action as PasswordEntryCancelListener.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordEntryNegativeListener implements DialogInterface.OnClickListener {
    final AppLockPasswordEntry passwordEntry;

    PasswordEntryNegativeListener(AppLockPasswordEntry passwordEntry) {
        this.passwordEntry = passwordEntry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        passwordEntry.goToInbox();
    }

}
