/*
 * Routes a send button click to the editor's sendEmailAction, with no checks of its own.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

class EmailEditorSendClickListener implements android.view.View.OnClickListener {
    final EmailEditor editor;

    EmailEditorSendClickListener(EmailEditor editor) {
        this.editor = editor;
    }

    public void onClick(View view) {
        editor.sendEmailAction();
    }
}
