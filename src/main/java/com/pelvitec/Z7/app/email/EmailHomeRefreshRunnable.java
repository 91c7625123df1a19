package com.pelvitec.Z7.app.email;

/**
 * Runs the home screen content refresh through the observer's activity.
 */
class EmailHomeRefreshRunnable implements Runnable {

    final AccountStatusObserver observer;

    EmailHomeRefreshRunnable(AccountStatusObserver accountstatusobserver) {
        observer = accountstatusobserver;
    }

    public void run() {
        observer.activity.onContentReady();
    }
}
