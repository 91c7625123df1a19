/*
 * Dialog button handler that ends the password entry screen with RESULT_CANCELED for the activity
 * that started it.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

class PasswordEntryCancelButtonListener implements DialogInterface.OnClickListener {
    final AppLockPasswordEntry passwordEntry;

    PasswordEntryCancelButtonListener(AppLockPasswordEntry passwordEntry) {
        this.passwordEntry = passwordEntry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result is set before finish so that the caller receives it.
        passwordEntry.setResult(Activity.RESULT_CANCELED);
        passwordEntry.finish();
    }

}
