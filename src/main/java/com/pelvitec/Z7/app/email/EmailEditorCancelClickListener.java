/*
 * Routes a cancel button click to the editor's discard confirmation instead of closing the editor
 * directly.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

class EmailEditorCancelClickListener implements android.view.View.OnClickListener {

    final EmailEditor editor;

    EmailEditorCancelClickListener(EmailEditor editor) {
        this.editor = editor;
    }

    public void onClick(View view) {
        editor.confirmDiscard();
    }
}
