package com.pelvitec.eas.model;

import com.pelvitec.calendar.sync.SyncProperties;

/**
 * Source for folder information.
 */
public interface FolderSyncSource {

    public SyncProperties getStore();

    public void applyChange(Folder folder, SyncResponse response);

    /**
     * Get the server Id for the provided folder.
     * @param folder - the Folder we want the server id for.
     */
    public String getFolderServerId(Folder folder);

    /**
     * Returns the pending new, updated and deleted items for the given folder.
     */
    public SyncChanges getChanges(Folder changedFolder);
}
