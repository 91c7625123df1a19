/*
 * Positive-button handler that always shows the pocket entry warning, unlike
 * EmailCheckClickListener, which skips it when its text reads "email".
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordEntryOkListener implements DialogInterface.OnClickListener {
    final AppLockPasswordEntry passwordEntry;

    PasswordEntryOkListener(AppLockPasswordEntry passwordEntry) {
        this.passwordEntry = passwordEntry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        passwordEntry.showPocketEntryWarning();
    }

}
