/*
 * Callback that ignores its result and has the list activity refresh its notification frame on the
 * UI thread.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.Callback;

class RefreshNotifier implements Callback<Void> {

    final EmailListActivity activity;

    RefreshNotifier(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onResult(Void result) {
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
