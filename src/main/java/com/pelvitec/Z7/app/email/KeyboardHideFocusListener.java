package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when the watched view loses focus, using the search activity's input
 * method service.
 */
class KeyboardHideFocusListener implements View.OnFocusChangeListener {
	final ContactSearch search;
	

	KeyboardHideFocusListener(ContactSearch search) {
		this.search = search;
	}
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus is ignored, so the keyboard is left as the system shows it.
        if (!hasFocus) {
			((InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
