package com.pelvitec.Z7.app.email;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Keeps the search button's enabled state matched to whether the search input has text. When the
 * input becomes empty, it also calls markAllRead on the account manager's callbacks.
 */
class SearchTextWatcher implements TextWatcher {
	final ContactSearch search;
	

	SearchTextWatcher(ContactSearch search) {
		this.search = search;
	}
	
	
    public void afterTextChanged(Editable s) {
        boolean enabled = !TextUtils.isEmpty(search.searchInput.getText());
        // The button and the callbacks are touched only when the enabled state actually flips, not
        // on every keystroke.
        if (enabled != search.searchButton.isEnabled()) {
        	search.searchButton.setEnabled(enabled);
        	if(!enabled) {
	            // cancel any other running search
				search.accountManager.getCallbacks().markAllRead();
        	}
        }
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
