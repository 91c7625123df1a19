/*
 * Moves each index callback onto the UI thread as a DelayedRefresh for the email list, carrying
 * the index along.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.account.proxy.IndexCallback;

class EmailListUpdater implements IndexCallback {

    final EmailListActivity activity;

    EmailListUpdater(EmailListActivity activity) {
        this.activity = activity;
    }

    public void onIndex(int index) {
        DelayedRefresh runnable = new DelayedRefresh(this, index);
        activity.runOnUiThread(runnable);
    }

}
