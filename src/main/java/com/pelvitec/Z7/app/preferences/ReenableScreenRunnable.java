/*
 * Re-enables the folder-update listener's preference screen; posted on the UI thread when the
 * folder update stops, doing the same as EnableScreenRunnable.
 */
package com.pelvitec.Z7.app.preferences;

class ReenableScreenRunnable implements Runnable {
    final FolderUpdateHandler callback;

    ReenableScreenRunnable(FolderUpdateHandler callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.parent.screen.setEnabled(true);
    }
}
