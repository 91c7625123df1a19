/*
 * Dialog button handler that dismisses the dialog it belongs to, whatever button was pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final EmailViewerBase owner;

    DismissDialogListener(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
