/*
 * Click handler that does nothing. An AlertDialog button still closes its dialog by default, so a
 * button wired here only dismisses.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final ContactListView view;
    EmptyDialogClickListener(ContactListView v){
        view = v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // NOP
    }
}
