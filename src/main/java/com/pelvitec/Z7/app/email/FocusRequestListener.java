package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Passes focus on to another view whenever the focus of a view changes
 *
 */
class FocusRequestListener implements View.OnFocusChangeListener {
    final AttachmentAdapter adapter;

	// View which should gain focus.
	private View focusView;
	
    /**
     * v is the view that takes focus. It may be null.
     */
    public FocusRequestListener(AttachmentAdapter adapter, View v) {
    	this.adapter = adapter;
		focusView = v;
    }
    
    /** 
     * Called when the focus state of a view has changed.
     *
     * @param v The view whose state has changed.
     * @param hasFocus The new focus state of v.
     * 
     */
    public void onFocusChange(View v, boolean hasFocus) {
    	// This reacts to both gaining and losing focus. A null target does nothing.
    	if(focusView != null) {
    		// make sure we request focus
    		focusView.requestFocus();
    	}			
	}
}
