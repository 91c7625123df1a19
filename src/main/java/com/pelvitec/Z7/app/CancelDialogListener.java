/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed. It
 * keeps the SendLogs instance it was built with.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final SendLogs logs;

    CancelDialogListener(SendLogs logs) {
        this.logs = logs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
