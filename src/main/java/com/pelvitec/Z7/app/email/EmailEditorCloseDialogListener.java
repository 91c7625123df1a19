/*
 * Closes the editor from a dialog button, setting skipDraftCheck before finish is called so the
 * flag is already in place.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EmailEditorCloseDialogListener implements android.content.DialogInterface.OnClickListener {

	final EmailEditor editor;

	EmailEditorCloseDialogListener(EmailEditor editor) {
		this.editor = editor;
	}

	public void onClick(DialogInterface i, int which) {
		editor.skipDraftCheck = true;
		editor.finish();
	}
}
