/*
 * Passes whatever is in the dialog's text field to ProvJoin.provisionWithNumber when the button is
 * pressed, even if it is empty.
 */
package com.pelvitec.app.ping;

import android.content.DialogInterface;
import android.widget.EditText;

/*package*/ class MsisdnInputDialogListener implements DialogInterface.OnClickListener {

    MsisdnInputDialogListener(ProvJoin join, EditText editText) {
        this.join = join;
        this.editText = editText;
    }

    ProvJoin join;
    EditText editText;

    public void onClick(DialogInterface dialog, int which) {
        String key = editText.getText().toString();
        join.provisionWithNumber(key);
    }

}
