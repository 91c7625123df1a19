/*
 * When the dialog is cancelled, it calls showPocketEntryWarning on the password entry screen
 * again.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PocketEntryWarningCancelListener implements DialogInterface.OnCancelListener {
    final AppLockPasswordEntry entry;

    PocketEntryWarningCancelListener(AppLockPasswordEntry entry) {
        this.entry = entry;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        entry.showPocketEntryWarning();
    }
}
