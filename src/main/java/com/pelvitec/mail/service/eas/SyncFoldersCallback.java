/*
 * Callback after a ping-triggered hierarchy sync that decides which folders get content-synced. It
 * stores a folder array and logs each entry. On completion it syncs those folders, or every
 * syncable folder when the array is null or empty.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.SyncCallback;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.model.Folder;

import java.util.logging.Level;

class SyncFoldersCallback implements SyncCallback {

    final EasEventHandler handler;

    private Folder[] folders;

    public SyncFoldersCallback(EasEventHandler handler, Folder[] folders) {
        this.handler = handler;
        setSyncFolders(folders);
    }

    /**
     * Sets the folders to sync and logs them.
     */
    public void setSyncFolders(Folder[] folders) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "EasEventHandler", "setSyncFolders()");
        }

        if (folders == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "EasEventHandler", "The folders list is NULL");
            }
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "EasEventHandler", "The folders list:");
            }
            // Null entries are only logged as warnings; they stay in the stored array.
            for (Folder folder : folders) {
                if (folder == null) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "EasEventHandler", " -- Folder is NULL in List!");
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, "EasEventHandler", " -- " + folder.getName() + ", " + folder.getFolderClassName());
                    }
                }
            }
        }

        this.folders = folders;
    }

    @Override
    public void onComplete(boolean stateChanges) {
        // With no folders, scheduleAllFoldersSync(true, ...) reaches scheduleFoldersSyncWithFlags
        // with stateChanges as alreadyHasChanges and folderHierarchySyncDone true, which matches
        // the other branch. The exception is an empty folder store, which falls back to a
        // hierarchy sync.
        if ((this.folders == null) || (this.folders.length == 0)) {
            this.handler.scheduleAllFoldersSync(true, stateChanges, true);
            return;
        }
        this.handler.scheduleFoldersSyncWithFlags(this.folders, stateChanges, true);
    }
}
