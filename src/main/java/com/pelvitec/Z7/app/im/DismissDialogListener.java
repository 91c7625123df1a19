/*
 * Dialog button listener that only closes the dialog it is attached to, whichever button was
 * pressed.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

/**
 * Listener to dismiss the displayed dialog.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final ImHomeActivity activity;

    DismissDialogListener(ImHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
