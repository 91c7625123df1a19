/*
 * Dialog button handler that relogs the given account while ignoring its certificate. The account
 * is looked up by id when the button is clicked, not when the listener is built.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EmailHomeDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final EmailHomeActivity activity;

    EmailHomeDialogClickListener(EmailHomeActivity activity, int accountId) {
        this.activity = activity;
        this.accountId = accountId;
    }
    final int accountId;

    public void onClick(DialogInterface dialog, int which) {
        activity.accountManager.getAccount(accountId).reloginIgnoringCertificate();
    }
}
