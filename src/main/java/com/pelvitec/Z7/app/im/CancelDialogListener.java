/*
 * Dialog button handler that just dismisses the dialog it is attached to, whatever button index it
 * receives.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    CancelDialogListener(ContactListActivity ctx) {
        activity = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
