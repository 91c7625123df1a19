/*
 * Folder syncer that creates folders as task items on data store code page 257 rather than the
 * base class's 256. Each folder is wrapped in a TaskItem whose completed flag marks type 8 folders
 * and whose priority field carries the folder's access rights.
 */
package com.pelvitec.Z7.service.eas.contact;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.token.Result;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.TaskItem;
import com.pelvitec.sync.TextItem;

public class FolderItemMapper
extends FolderSync
{
    public FolderItemMapper(EasAccount syncContext)
    {
        super(syncContext);
    }
    
    protected SyncService getClient()
    {
        short codePage = 257;
        return this.syncContext.getDataStore(codePage);
    }
    
    protected Result sendRequest(SyncItem clientItem, TextItem message, SyncItem[] ignores, ChangeKeySerializer[] keys, int folderId)
    {
        SyncService client = getClient();
        // folderId is not used; the folder is added through the data store returned by getClient.
        return client.getDataStore().addFolder(clientItem, message, ignores, keys);
    }
    
    protected TextItem createFolderItem(Folder folder)
    {
        TaskItem item = new TaskItem(super.createFolderItem(folder));
        // The completed flag is true only for folders of type 8.
        item.setCompleted(Boolean.valueOf(folder.getType() == 8));
        item.setPriority(getAccessRights(folder));
        return item;
    }
    
    // Folders of type 8 and folders not marked "(Read only)" get rights 6, the rest 1
    private Integer getAccessRights(Folder folder)
    {
        int access = 6;
        if (folder.getType() != 8)
        {
            String folderName = folder.getName();
            if (folderName.endsWith("(Read only)")) {
                // A name that is exactly "(Read only)" has nothing before the suffix and keeps
                // rights 6; "Shared (Read only)" gets 1.
                if (folderName.length() > "(Read only)".length()) {
                    access = 1;
                }
            }
        }
        return Integer.valueOf(access);
    }
}
