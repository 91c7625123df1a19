/*
 * Dialog button handler that dismisses its dialog and then signs the activity out, whatever button
 * index it is given.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class DismissAndRefreshListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    DismissAndRefreshListener(ContactListActivity ctx) {
        activity = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.signOut();
    }
}
