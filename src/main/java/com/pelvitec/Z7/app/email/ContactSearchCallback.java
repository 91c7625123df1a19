package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

/**
 * When the lifecycle starts, posts a runnable to the search activity's UI thread that shows its
 * wait dialog.
 */
class ContactSearchCallback extends BaseLifecycleListener {
	final ContactSearch search;

	
	ContactSearchCallback(ContactSearch search) {
		this.search = search;
	}

	
	@Override
	public void onStart() {
		search.runOnUiThread(new ContactSearchUpdateRunnable(this));
	}
}
