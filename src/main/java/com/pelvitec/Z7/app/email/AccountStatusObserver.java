/*
 * Forwards each account index callback to the UI thread, where the email home activity refreshes;
 * the index value is ignored.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.account.proxy.IndexCallback;

class AccountStatusObserver implements IndexCallback {

    final EmailHomeActivity activity;

    AccountStatusObserver(EmailHomeActivity activity) {
        this.activity = activity;
    }

    public void onIndex(int index) {
        activity.runOnUiThread(new EmailHomeRefreshRunnable(this));
    }
}
