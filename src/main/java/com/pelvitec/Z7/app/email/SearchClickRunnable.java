/*
 * Runnable that submits the contact search for a search button click.
 */
package com.pelvitec.Z7.app.email;

class SearchClickRunnable implements Runnable {
	final SearchClickListener owner;
	
	SearchClickRunnable(SearchClickListener owner) {
		this.owner = owner;
	}
	
	@Override
    public void run() {
	    owner.search.submitSearch();
	}
}
