/*
 * Removes the pause dialog whenever it is dismissed, so the next showing builds a new dialog
 * instead of reusing this one.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

import com.valrevio.Z7.R;

class PauseDialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    final EmailHomeActivity activity;

    PauseDialogDismissListener(EmailHomeActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog) {
        activity.removeDialog(R.id.account_menu_pause);
    }
}
