/*
 * Closes the editor from a button, setting forceDraftSave before finish is called so the flag is
 * already in place.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

class EmailEditorDiscardClickListener implements android.view.View.OnClickListener {

    final EmailEditor editor;

    EmailEditorDiscardClickListener(EmailEditor editor) {
        this.editor = editor;
    }

    public void onClick(View view) {
        editor.forceDraftSave = true;
        editor.finish();
    }
}
