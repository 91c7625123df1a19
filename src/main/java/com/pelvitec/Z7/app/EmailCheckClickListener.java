/*
 * Dialog button handler on the password entry screen that shows the pocket entry warning unless
 * the linked text view reads exactly "email".
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.widget.TextView;

class EmailCheckClickListener implements DialogInterface.OnClickListener {
    final AppLockPasswordEntry passwordEntry;
    final TextView accountTypeView;

    EmailCheckClickListener(AppLockPasswordEntry passwordEntry, TextView accountTypeView) {
        this.passwordEntry = passwordEntry;
        this.accountTypeView = accountTypeView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null text counts as not email, so the warning is shown; the test is case-sensitive, so
        // "Email" also shows it.
        if (accountTypeView.getText() == null
                || !accountTypeView.getText().toString().equals("email")) {
            passwordEntry.showPocketEntryWarning();
        }
    }
}
