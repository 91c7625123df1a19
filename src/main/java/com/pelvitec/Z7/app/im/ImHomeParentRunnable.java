package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.app.widget.AbstractFrontActivity;

/**
 * Simple Runnable to pump a selectById() to the parent with the current
 * pendingAccountId.
 */
class ImHomeParentRunnable implements Runnable {
    final ImHomeActivity activity;

    ImHomeParentRunnable(ImHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The parent activity must be an AbstractFrontActivity. pendingAccountId is read when the
        // task runs, not when it is created.
        final AbstractFrontActivity parent = (AbstractFrontActivity) activity.getParent();
        parent.selectById(activity.pendingAccountId);
    }
}
