/*
 * Treats the keyboard's Next action as a request to save the password; all other editor actions
 * are ignored.
 */
package com.pelvitec.Z7.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ReloginEditorActionListener implements TextView.OnEditorActionListener {
    final AccountReloginActivity activity;

    ReloginEditorActionListener(AccountReloginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            activity.savePassword();
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }
}
