/*
 * Handles the keyboard's search action in the contact search field. With a non-empty query, it
 * posts a runnable to the UI thread that submits the search and hides the soft keyboard.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final ContactSearch contactSearch;

	
	SearchEditorActionListener(ContactSearch activity){
		contactSearch = activity;
	}
	
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEARCH is handled. Returning false for other actions lets the TextView
        // apply its default behaviour.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
        	if(!TextUtils.isEmpty(contactSearch.searchInput.getText())) {
        		// simulate search button click on the UI thread
        		contactSearch.runOnUiThread(new SearchActionRunnable(this));
  
                // hide input method
                InputMethodManager inputMgr = (InputMethodManager) contactSearch.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	}
            // The search action counts as handled even when the input is empty, so an empty query
            // is swallowed without submitting.
            return true;
        }
    	return false;
   	}
}
