/*
 * Callback for a finished hierarchy sync that starts the all-folders sync, carrying the count
 * given when the listener was created.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.SyncCallback;

class FolderSyncListener implements SyncCallback {

    final EasEventHandler handler;

    final int count;

    FolderSyncListener(EasEventHandler handler, int count) {
        this.handler = handler;
        this.count = count;
    }

    @Override
    public void onComplete(boolean stateChanges) {
        // Passing false for alreadyHasChanges sends the list path with count as the sync reason;
        // stateChanges fills folderHierarchySyncDone.
        this.handler.scheduleAllFoldersSyncWithCount(false, stateChanges, true, this.count);
    }
}
