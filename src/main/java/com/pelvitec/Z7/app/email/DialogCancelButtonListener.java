package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

/**
 * Cancels the dialog when one of its buttons is clicked.
 */
class DialogCancelButtonListener implements DialogInterface.OnClickListener {
    
    final ContactSearch contactSearch;
    
    DialogCancelButtonListener(ContactSearch contactSearch) {
        this.contactSearch = contactSearch;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Acts on the dialog passed with the click, so one instance can serve any dialog.
        dialog.cancel();
    }
}
