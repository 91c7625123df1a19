/*
 * Re-enables the folder-update listener's preference screen; FolderUpdateHandler posts it on the
 * UI thread once a result arrives.
 */
package com.pelvitec.Z7.app.preferences;

class EnableScreenRunnable implements Runnable {
    final FolderUpdateHandler callback;

    EnableScreenRunnable(FolderUpdateHandler callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.parent.screen.setEnabled(true);
    }
}
