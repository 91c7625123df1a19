/*
 * Dialog button handler whose onClick is empty, so pressing the button changes nothing in the
 * activity.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EmailHomeEmptyDialogListener implements android.content.DialogInterface.OnClickListener {

    final EmailHomeActivity activity;

    EmailHomeEmptyDialogListener(EmailHomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
