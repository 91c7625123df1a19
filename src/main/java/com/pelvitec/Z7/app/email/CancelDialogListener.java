/*
 * Dialog button handler for the email list that takes no action when its button is clicked.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final EmailListActivity activity;

    CancelDialogListener(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int sel) {
    }
}
