/*
 * Runnable that asks the home activity to show the MSISDN validation, so that step can be posted
 * to run later.
 */
package com.pelvitec.Z7.app.im;

/**
 * Runnable to show the MSISDN validation.
 */
class ImHomeRefreshRunnable implements Runnable {
    final ImHomeActivity activity;

    ImHomeRefreshRunnable(ImHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMsisdnValidation();
    }
}
