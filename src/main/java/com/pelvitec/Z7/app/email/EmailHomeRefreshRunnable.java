/*
 * Runs on the UI thread to tell the observer's email home activity that its content is ready.
 */
package com.pelvitec.Z7.app.email;

class EmailHomeRefreshRunnable implements Runnable {

    final AccountStatusObserver observer;

    EmailHomeRefreshRunnable(AccountStatusObserver observer) {
        this.observer = observer;
    }

    public void run() {
        observer.activity.onContentReady();
    }
}
