/*
 * Runnable that keeps a position and, when run, passes it to the activity's isComposeCapable, so
 * that call can be posted to run later.
 */
package com.pelvitec.Z7.app.im;

/**
 * Runnable that passes a position to the activity.
 */
public class ImHomeIndexRunnable implements Runnable {
    final ImHomeActivity activity;

    private int position;

    public ImHomeIndexRunnable(ImHomeActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.isComposeCapable(position);
    }
}
