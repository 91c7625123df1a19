/*
 * Cancels the dialog given at construction whenever the view this listener is attached to is
 * clicked, and also keeps a reference to the contact search screen.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.view.View;

/**
 * Cancels the given dialog when clicked.
 */
class DialogCancelClickListener implements View.OnClickListener {

    final ContactSearch contactSearch;
    final Dialog dialog;

    DialogCancelClickListener(ContactSearch contactSearch, Dialog dialog) {
        this.contactSearch = contactSearch;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
