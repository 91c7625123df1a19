/*
 * Closes the editor from a dialog button without changing any editor flags first.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EmailEditorExitDialogListener implements android.content.DialogInterface.OnClickListener {

	final EmailEditor editor;

	EmailEditorExitDialogListener(EmailEditor editor) {
		this.editor = editor;
	}

	public void onClick(DialogInterface i, int which) {
		editor.finish();
	}
}
