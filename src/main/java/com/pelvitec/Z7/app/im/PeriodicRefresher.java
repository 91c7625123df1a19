/*
 * Self-rescheduling task that, while the activity is not finishing and the switcher is showing,
 * runs the switcher's periodic refresh and posts itself again after 60000 ms (one minute). Once
 * either check fails, it does not repost, which ends the loop.
 */
package com.pelvitec.Z7.app.im;

class PeriodicRefresher implements Runnable {

    final ChatSwitcher switcher;

    PeriodicRefresher(ChatSwitcher switcher) {
        this.switcher = switcher;
    }

    public void run() {

        if (!switcher.activity.isFinishing()
                && switcher.isShowing()) {
            if (switcher.periodicCallback != null) {
                switcher.periodicCallback.refresh();
            }
            switcher.handler.
                    postDelayed(this, 60000L);
        }
    }
}
