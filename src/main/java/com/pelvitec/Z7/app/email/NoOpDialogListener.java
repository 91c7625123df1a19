/*
 * Dialog button handler for the viewer that takes no action when clicked.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {

    final EmailViewerBase owner;

    NoOpDialogListener(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
