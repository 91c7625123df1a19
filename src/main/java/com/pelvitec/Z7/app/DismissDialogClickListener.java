/*
 * View click handler that dismisses the given dialog. Unlike cancel, dismiss does not fire the
 * dialog's cancel listener.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {

    final Dialog dialog;

    DismissDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
