/*
 * When the callback fires, removes managed dialog 27 from the contact list activity; the result
 * value is ignored.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.account2.Callback;

class RemoveDialogCallback implements Callback {
	final ContactListActivity activity;

	RemoveDialogCallback(ContactListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) {
		Void v = (Void) result;
		dismissDialog(v);
	}

	public void dismissDialog(Void v) {
		activity.removeDialog(27);
	}
}
