/*
 * Dialog cancel handler, run on back or touch outside, that sends the password entry screen to the
 * inbox instead of finishing it.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordEntryCancelListener implements DialogInterface.OnCancelListener {
    final AppLockPasswordEntry passwordEntry;

    PasswordEntryCancelListener(AppLockPasswordEntry passwordEntry) {
        this.passwordEntry = passwordEntry;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        passwordEntry.goToInbox();
    }
}
