package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The chooser of a contact's addresses in ContactSearch: the picked address is the result.
 */
class EmailChoiceClickListener implements DialogInterface.OnClickListener {
    private final ContactSearch search;

    EmailChoiceClickListener(ContactSearch search) {
        this.search = search;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object address = ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
        search.returnSingleEmail(address != null ? address.toString() : null);
    }
}
