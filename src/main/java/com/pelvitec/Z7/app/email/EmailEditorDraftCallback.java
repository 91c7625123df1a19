/*
 * Handles the URI of a newly created draft. On null it logs and closes the editor. Otherwise it
 * reports the draft URI as the activity result, passes the shared stream and text to the editor,
 * and refreshes the editor for the account.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.Z7Logger;

class EmailEditorDraftCallback implements Callback {

	final EmailEditor editor;
	final Intent intent;
	final String text;
	final int accountId;

	EmailEditorDraftCallback(EmailEditor editor, Intent intent, String text, int accountId) {
		this.editor = editor;
		this.intent = intent;
		this.text = text;
		this.accountId = accountId;
	}

	public void onResult(Object result) {
		handleResult((Uri) result);
	}

	public void handleResult(Uri uri) {
		Z7Logger.info("EmailEditor", "Draft created at uri " + uri);
		// The message uri now points at the draft
		editor.messageUri = uri;

		if (editor.messageUri == null) {
			Z7Logger.severe("EmailEditor", "Failed to insert new email into " + editor.getIntent().getData());
			editor.finish();
		}

		else {
			// The caller receives the draft uri as the intent action.
			editor.setResult(Activity.RESULT_OK, (new Intent()).setAction(editor.messageUri.toString()));
			editor.handleSendStream(intent, text);
			editor.refreshForAccount(accountId);
		}
	}
}
