/*
 * Opens the subscription renewal screen from a dialog button, so that its result comes back to the
 * editor under request code 6.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

class EmailEditorSubscriptionDialogListener implements android.content.DialogInterface.OnClickListener {

    final EmailEditor editor;

    EmailEditorSubscriptionDialogListener(EmailEditor editor) {
        this.editor = editor;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(editor, ProvSubscriptionRenewal.class);
        editor.startActivityForResult(intent, 6);
    }
}
