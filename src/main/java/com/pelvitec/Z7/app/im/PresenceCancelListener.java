package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.view.View;

/** Closes the custom presence dialog without a change. */
class PresenceCancelListener implements DialogInterface.OnClickListener {
    final ContactListView view;
    final View dialogView;

    PresenceCancelListener(ContactListView view, View dialogView) {
        this.view = view;
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        view.hideKeyboard(dialogView);
        dialog.cancel();
    }
}
