package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.account.SyncFilter;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7ClientFolderChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.ItemIdentifier;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.token.Result;

/**
 * Data mapper to process folder data
 * Maps sync data to local data structures
 */
public class FolderMapper extends AbstractMapper {

    /**
     * Each mapper instance handles only the Folders sync target.
     */
    public FolderMapper(EASAccount account) {
        super(account, ExchangeSyncTask.SyncTarget.Folders);
    }

    /**
     * Adds a new folder to the local folder list
     * @param folder
     * @return result of the item add
     */
    public Result addItem(Folder folder) {
        // Parse required data from folder item
        SyncItem2 item = getZ7SyncItem(folder);
        // Item data is attached before the map lookup so both the update path and the insert path
        // carry the display name.
        Z7Folder itemData = createZ7Folder(folder);
        item.setItemData(itemData);

        Result result = Result.Z7_OK;
        // Find out if folder is known locally
        Z7SyncMapItem mapItem = getSyncMap().getItem(item.getId());

        // A sync id already in the sync map is handed to the sync handler as an update and never
        // reaches addFolderToDatabase, so a repeated add does not create a second row.
        if (mapItem != null) {
            // Existing folder locally - treat as update.
            // Process folder item
            SyncItemResult itemResult = getSyncHandler().processReceivedItemChangeForExistingItem(null, item, mapItem);

            result = itemResult.getResult();
        } else {
            // New folder - new update
            // Retrieve parent native ID
            ItemIdentifier[] rawFolderIdentifer = new ItemIdentifier[1];
            // The parent's native id comes back through the one-element array. If this lookup
            // fails, nothing is inserted and its failure code is returned.
            result = getSyncMap().getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), rawFolderIdentifer);

            if (!Result.Z7_FAILED(result)) {
                // All good so far - continue
                // Insert folder in database
                ItemKey[] newIdRaw = new ItemKey[1];
                ItemIdentifier[] newFolderIdRaw = new ItemIdentifier[1];
                ChangeKeySerializer[] newKeyRaw = new ChangeKeySerializer[1];
                // The folder's sync id is passed as serverId, which decides whether it is matched
                // to a special folder.
                result = addFolderToDatabase(rawFolderIdentifer[0], itemData, newFolderIdRaw, newKeyRaw, item.getId());
                newIdRaw[0] = (ItemKey) newFolderIdRaw[0];
                // The sync map entry is written only when a change key was produced. The last
                // argument tells the map whether the insert was queued rather than done.
                if (!Result.Z7_FAILED(result) && newKeyRaw[0] != null) {
                    // Store folder in sync map
                    result = getSyncMap().itemRemotelyAdded(item.getParentFolderId(),item.getId(),  newIdRaw[0],
                            newKeyRaw[0], newIdRaw[0].getDataType(), item.getLocalChangeCount(),
                            result.equals(Result.Z7_S_QUEUED));
                    if (Result.Z7_FAILED(result)) {
                        // TODO: Error path
                    }
                }
            }
        }

        // Either the handler's result, the parent lookup failure, the insert result or the sync
        // map result.
        return result;
    }

    /**
     * Called to create a new Z7Folder object from data received from remote server
     * @param folder
     * @return
     */
    protected Z7Folder createZ7Folder(Folder folder) {
        // Create folder item (content domain 2)
        Z7Folder itemData = new Z7Folder(2);
        itemData.setFolderName(folder.getDisplayName());

        return itemData;
    }

    /**
     * Called to persist a newly discovered folder locally
     * @param parentFolderIdentifier
     * @param itemData
     * @param newFolderIdentifier
     * @param newChangeKey
     * @param serverId
     * @return
     */
    protected Result addFolderToDatabase(ItemIdentifier parentFolderIdentifier, Z7Folder itemData,
            ItemIdentifier[] newFolderIdentifier, ChangeKeySerializer[] newChangeKey,
            int serverId) {
        Result result = Result.Z7_OK;
        Z7ClientMailSyncDataStore emailDataStore = getEmailDataStore();
        // Stays -1 when no parent identifier is given.
        int parentFolderId = -1;
        if (parentFolderIdentifier != null) {
            parentFolderId = ((Z7MailFolderIdentifier)parentFolderIdentifier).getId();
        }
        // Ids up to 114 denote special folders
        if (serverId <= 114) {
            Integer localId = emailDataStore.getSpecialFolderLocalId(serverId);
            // A special folder that already has a local row reuses it: nothing is inserted, and
            // the change key uses the incoming name.
            if (localId != null && localId > 0) {
                newFolderIdentifier[0] = new Z7MailFolderIdentifier(localId, serverId);
                newChangeKey[0] = new Z7ClientFolderChangeKey(parentFolderId, itemData.getFolderName());
                return result;
            }
        } else {
            // Ordinary folders are stored with special folder id 0. A special id with no local row
            // falls through and keeps its id in the new row.
            serverId = 0;
        }
        SyncFilter mailFolder = new SyncFilter(mAccount.m_id, itemData.getFolderName(), parentFolderId, serverId, false);

        // Persist folder
        emailDataStore.addFolder(mailFolder);

        // Build change key
        newFolderIdentifier[0] = new Z7MailFolderIdentifier(mailFolder.m_localId, mailFolder.m_specialFolderId);
        // The change key is built from parent id and name, so a rename or a move yields a
        // different key.
        newChangeKey[0] = new Z7ClientFolderChangeKey(parentFolderId, mailFolder.m_folderName);

        return result;
    }

    public Result changeItem(Folder folder) {
        // Parse required data from folder item
        SyncItem2 item = getZ7SyncItem(folder);

        // Clear map item seen/deleted flags
        clearMapItemStateFlag(folder);

        Z7Folder itemData = createZ7Folder(folder);
        item.setItemData(itemData);

        // Update the folder (update type 2 = modify)
        item.setUpdateType(2);
        SyncItemResult itemResult = getSyncHandler().processReceivedItem(
                null, item);
        // A missing result, or a result with no code, counts as success.
        if (itemResult != null && itemResult.getResult() != null) {
            return itemResult.getResult();
        }
        
        return Result.Z7_OK;
    }

    /**
     * Clear the seen/deleted flags in Z7SyncMapItem, so the item will not be deleted accidently.
     * This should be called when a folder change is received
     * 
     * @param syncItem
     */
    private void clearMapItemStateFlag(SyncItem syncItem) {
        // The sync map is keyed by local key, so the server id is translated first.
        int folderId = mKeyMapper.getLocalKey(syncItem.getServerId());
        Z7SyncMapItem item = getSyncMap().getItem(folderId);
        if (item != null) {
            // Clears bits 0 through 7 one at a time (masks 1, 2, 4 … 128), which is all eight low
            // state flags, not just seen and deleted.
            for (int i=0; i<8; i++) {
                item.clearStateFlags((short) (1<<i));
            }
        }
    }

    /**
     * Called to remove folder
     * Deletes folder in local database
     * @param syncItem
     */
    public Result deleteItem(SyncItem syncItem) {
        // Find item in sync map
        Z7SyncMapItem item = getSyncMap().getItem(mKeyMapper.getLocalKey(syncItem.getServerId()));
        // An unknown folder returns OK, so repeating a delete is harmless.
        if (item != null) {
            // Attempt to delete item in database
            return getSyncHandler().getDataStore().deleteFolder((ItemIdentifier)item.getNativeId());
        }

        // Nothing to delete
        return Result.Z7_OK;
    }

    /**
     * Get the local id for a folder ( Z7Folder)
     */
    public int getZ7FolderLocalId(Folder f) {
        return getZ7FolderLocalKey(f.getServerId());
    }
}
