/*
 * Lets the keyboard's Next action submit the phone screen by running the same progress task as the
 * click handler.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class ProvPhoneEditorActionListener implements OnEditorActionListener
{
    final ProvPhone phone;
    
    ProvPhoneEditorActionListener(final ProvPhone phone)
    {
        this.phone = phone;
    }
    
    /**
     * Implements OnEditorActionListener callback
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // submit on IME NEXT
            phone.runProgressTask();
        }
        // Returns false even after submitting, so the action is not consumed and the default Next
        // handling, such as moving focus, still runs.
        return false;
    }
}
