/*
 * Lifecycle listener that, on start, posts HideProgressRunnable so the viewer's body buttons are
 * hidden on the UI thread, whichever thread calls onStart.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

class ProgressHideCallback extends BaseLifecycleListener {

    final EmailViewerBase owner;

    ProgressHideCallback(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public void onStart() {
        owner.runOnUiThread(new HideProgressRunnable(this));
    }
}
