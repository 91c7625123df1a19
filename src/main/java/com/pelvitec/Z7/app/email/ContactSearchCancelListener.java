/*
 * When the search dialog is cancelled, posts a runnable to the search activity's UI thread that
 * stops the running search.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class ContactSearchCancelListener implements DialogInterface.OnCancelListener {
	final ContactSearch search;
	

	ContactSearchCancelListener(ContactSearch search) {
		this.search = search;
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		// execute stopSearch on the UI thread
		search.runOnUiThread(new ContactSearchCancelRunnable(this));
	}
}
