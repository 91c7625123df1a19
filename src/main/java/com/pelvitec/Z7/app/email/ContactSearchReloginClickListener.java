/*
 * Submits the typed password to relogin the chosen account, marks the relogin as pending on the
 * activity, and closes the activity.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.TextView;

class ContactSearchReloginClickListener implements View.OnClickListener {

    final ContactSearchReloginActivity activity;
    final TextView textView;

    ContactSearchReloginClickListener(ContactSearchReloginActivity activity, TextView textView, int accountId) {
        this.activity = activity;
        this.textView = textView;
        this.accountId = accountId;
    }
    final int accountId;
    
	public void onClick(View v) {
        String password;
        // Null text passes a null password to relogin instead of the string "null" that toString
        // on a null reference would fail to produce.
        if (textView.getText() == null) {
            password = null;
        } else {
            password = textView.getText().toString();
        }
        activity.accountManager.getAccount(accountId).relogin(password);
        activity.reloginPending = true;
        activity.finish();
    }
}
