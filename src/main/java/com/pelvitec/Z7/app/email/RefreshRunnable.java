/*
 * Runs on the UI thread for RefreshNotifier and refreshes the list activity's notification frame.
 */
package com.pelvitec.Z7.app.email;

class RefreshRunnable implements Runnable {

    final RefreshNotifier outer;

    RefreshRunnable(RefreshNotifier notifier) {
        outer = notifier;
    }

    @Override
    public void run() {
        outer.activity.refreshNotificationFrame();
    }

}
