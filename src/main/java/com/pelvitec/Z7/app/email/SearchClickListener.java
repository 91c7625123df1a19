package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Starts a contact search when clicked.
 */
class SearchClickListener implements View.OnClickListener {
	final ContactSearch search;

	
	SearchClickListener(ContactSearch search) {
		this.search = search;
	}
	
	
	@Override
	public void onClick(View v) {

	    // run the query on the UI thread
	    search.runOnUiThread(new SearchClickRunnable(this));
	}
}
