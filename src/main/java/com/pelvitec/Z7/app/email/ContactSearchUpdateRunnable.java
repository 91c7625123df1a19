/*
 * Runnable that shows the owning callback's search wait dialog on the UI thread.
 */
package com.pelvitec.Z7.app.email;

class ContactSearchUpdateRunnable implements Runnable {
	final ContactSearchCallback owner;
	
	ContactSearchUpdateRunnable(ContactSearchCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.search.showWaitDialog();
	}
}
