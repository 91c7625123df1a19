/*
 * Handles the Yes button of the refresh-data confirmation by calling commitAccount on the activity
 * of the RefreshDataClickListener that built the dialog.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class RefreshConfirmListener implements DialogInterface.OnClickListener {
    final RefreshDataClickListener clickListener;

    RefreshConfirmListener(RefreshDataClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.activity.commitAccount();
    }
}
