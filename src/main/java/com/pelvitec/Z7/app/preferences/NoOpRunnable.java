/*
 * Posted on the UI thread when a folder update starts; its run does nothing.
 */
package com.pelvitec.Z7.app.preferences;

class NoOpRunnable implements Runnable {
    final FolderUpdateHandler callback;

    NoOpRunnable(FolderUpdateHandler callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
    	// nothing
    }
}
