/*
 * Moves the home screen's extra-icons gallery to a stored position with animation; PingHomeHandler
 * posts it.
 */
package com.pelvitec.app.ping;

/*package*/ class DelayedSelectRunnable implements Runnable {

    DelayedSelectRunnable(PingHomeHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    PingHomeHandler handler;
    int position;

    public void run() {
        try {
            // Exceptions are swallowed so a failed selection cannot escape into the UI thread's
            // message loop.
            handler.homeScreen.extraIconsGallery.setSelection(position, true);
        } catch (Exception e) {
            //ignore & continue, not fatal
        }
    }

}
