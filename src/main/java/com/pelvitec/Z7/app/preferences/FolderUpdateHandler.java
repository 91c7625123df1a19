/*
 * Dispatches callbacks from the folder update that UpdateFoldersClickListener starts onto the UI
 * thread: a result or a stop re-enables the screen that listener disabled, and a start posts a
 * no-op.
 */
package com.pelvitec.Z7.app.preferences;

import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.shared.Z7Logger;

class FolderUpdateHandler implements LifecycleCallback {
    final UpdateFoldersClickListener parent;

    FolderUpdateHandler(UpdateFoldersClickListener updateFoldersClickListener) {
        this.parent = updateFoldersClickListener;
    }

    @Override
    public void onResult(Object resultObj) {
        // Success and failure alike re-enable the screen; the flag is only logged nowhere and not
        // checked.
        onFoldersUpdated((Boolean) resultObj);
    }

    public void onFoldersUpdated(Boolean success) {
        Z7Logger.fine("EmailAccountPreferencesActivity", "Update folders complete");
        parent.activity.runOnUiThread(new EnableScreenRunnable(this));
    }

    @Override
    public void onStart() {
        parent.activity.runOnUiThread(new NoOpRunnable(this));
    }

    @Override
    public void onStop() {
        parent.activity.runOnUiThread(new ReenableScreenRunnable(this));
    }
}
