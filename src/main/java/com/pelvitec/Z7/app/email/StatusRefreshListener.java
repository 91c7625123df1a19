/*
 * Turns an asynchronous status result into a notification-frame refresh on the UI thread; the
 * result carries no value and is only cast to Void.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.Callback;

class StatusRefreshListener implements Callback {

    final EmailHomeActivity activity;

    StatusRefreshListener(EmailHomeActivity activity) {
        this.activity = activity;
    }

    public void onResult(Object obj) {
        handleResult((Void)obj);
    }

    public void handleResult(Void v) {
        activity.runOnUiThread(new EmailHomeReloadRunnable(this));
    }
}
