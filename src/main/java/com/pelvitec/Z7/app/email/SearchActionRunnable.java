/*
 * Runnable that submits the contact search from the editor's search action on the UI thread.
 */
package com.pelvitec.Z7.app.email;

class SearchActionRunnable implements Runnable {
	final SearchEditorActionListener owner;
	
	
	SearchActionRunnable(SearchEditorActionListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.contactSearch.submitSearch();
	}
}
