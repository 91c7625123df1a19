/*
 * Runs on the UI thread to refresh the notification frame of the listener's activity.
 */
package com.pelvitec.Z7.app.email;

class EmailHomeReloadRunnable implements Runnable {

    final StatusRefreshListener listener;

    EmailHomeReloadRunnable(StatusRefreshListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.activity.refreshNotificationFrame();
    }
}
