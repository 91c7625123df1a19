/*
 * Dialog cancel handler that closes the password entry screen with RESULT_CANCELED, unlike the
 * cancel listener that goes to the inbox.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

class PasswordEntryDismissFinishListener implements DialogInterface.OnCancelListener {
    final AppLockPasswordEntry passwordEntry;

    PasswordEntryDismissFinishListener(AppLockPasswordEntry passwordEntry) {
        this.passwordEntry = passwordEntry;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Set before finish so the canceled result reaches the caller.
        passwordEntry.setResult(Activity.RESULT_CANCELED);
        passwordEntry.finish();
    }
}
