/*
 * Runnable that stops the owning listener's contact search on the UI thread.
 */
package com.pelvitec.Z7.app.email;

class ContactSearchCancelRunnable implements Runnable {
	final ContactSearchCancelListener owner; 
	
	ContactSearchCancelRunnable(ContactSearchCancelListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.search.stopSearch();
	}
}
