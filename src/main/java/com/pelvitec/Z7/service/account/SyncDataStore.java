/*
 * Base class for per-account sync stores that map server sync ids to local native identifiers. Map
 * items live in two in-memory indexes, one keyed by native id and one by sync id, and are loaded
 * at construction from persistent store 4 under storeKey(). storeItem, updateItem, getItemResult
 * and flushChanges change both indexes and the stored rows together, under the lock returned by
 * getLock. Most SyncCommands and SyncStore methods return fixed results here for subclasses to
 * override, while a per-content-type change count is kept on the account and saved through the
 * session's account list.
 */
package com.pelvitec.Z7.service.account;

import android.accounts.Account;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FeedFolderIdentifier;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncCommands;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncStore;
import com.pelvitec.sync.TextItem;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SyncDataStore extends SyncStoreBase implements SyncCommands, SyncStore {

    /**
     * Native-id index of the map items. It is also the monitor returned by getLock, so every
     * compound change to both indexes synchronizes on this object.
     */
    private final HashMap itemsByNativeId;
    /**
     * Sync-id index of the same map items, kept in step with itemsByNativeId by each add and
     * remove.
     */
    private final FeedEntry itemsBySyncId;
    protected final int accountId;
    protected final AccountDataCache dataSource;

    /**
     * Static, so one switch covers every store in the process. updateItem skips its persistent
     * write while this is false, and PruneTask turns it off during a prune.
     */
    public static boolean updatesEnabled = true;
    protected volatile boolean paused = false;
    /**
     * Stays -1 unless a subclass sets it; getFolderId and getRetryCount both return it.
     */
    protected int folderId = -1;

    SyncDataStore(ClientContext syncSession, AccountDataCache dataSource, short contentType) {
        super(syncSession, dataSource.getAccount(), contentType);
        this.itemsByNativeId = new HashMap();
        this.itemsBySyncId = new FeedEntry(29);
        this.dataSource = dataSource;
        accountId = dataSource.getAccountId();
        // Runs last because storeKey() reads contentType and accountId, and both must already be
        // set when the persisted map is read.
        loadMap();

    }

    @Override
    protected boolean isSyncable() {
        return true;
    }

    @Override
    public Result addFolder(SyncItem folder, TextItem items, SyncItem[] children,
            ChangeKeySerializer[] states) {
        return Result.UNSUPPORTED;
    }

    /**
     * Only stores with special folders resolve them; the others report UNSUPPORTED.
     */
    public Result getSpecialFolder(int specialFolderId, SyncItem[] itemId) {
        return Result.UNSUPPORTED;
    }

    @Override
    public Result prepare() {
        return Result.NOT_IMPLEMENTED;
    }

    @Override
    public void registerBatch(short command, Object commandData) {
        // Only logs the token; this class keeps no batch state.
        Z7Logger.fine("Z7ClientSyncDataStore",
                "[Z7SyncDataStore.dataDeliveryPending] token = " + commandData);
    }

    @Override
    public Result deleteFolder(SyncItem folder) {
        return Result.UNSUPPORTED;
    }

    @Override
    public Result findDuplicate(SyncItem parentFolder, SyncItemData entry,
            ItemKey[] itemKey) {
        // Reports OK without filling itemKey, so this level matches no duplicate.
        return Result.OK;
    }

    @Override
    public Result setFolderProperties(SyncItem folder, TextItem[] items) {
        return Result.OK;
    };

    @Override
    public Result getRequestedItemData(SyncItem folder, ItemKey serverId,
            SyncItemData[] changeKey, SyncItemData state) {
         return Result.OK;
    }

    @Override
    public Result loadItemData(SyncItem parentFolder, ItemKey folderKey,
            SyncItemData[] changeKey, SyncItemData state) {
        // Delegates so that subclasses override only getRequestedItemData.
        return getRequestedItemData(parentFolder, folderKey, changeKey, state);
    }

    @Override
    public Result completeOperation(int operationId, SyncItem[] entries) {
        // The sync map resolves special folder ids (1 to 100) through this name.
        return getSpecialFolder(operationId, entries);
    }

    @Override
    public Result queryFolder(SyncItem folder, int[] response) {
        return Result.UNSUPPORTED;
    }

    @Override
    public boolean acceptChange(SyncItem folder, ItemKey nativeIds,
            ChangeKeySerializer changeKeys, SyncItem2 mappingState) {
        return true;
    }

    @Override
    public Result mergeItemData(SyncItemData item1, SyncItemData item2,
            SyncItemData[] mergedItems) {
        Z7Logger.warning("Z7ClientSyncDataStore",
                "TODO [Z7SyncDataStore.mergeEntries] primary = " + item1 + " secondary " + item2);
        // Returns OK after logging both inputs, leaving mergedItems untouched.
        return Result.OK;
    }

    @Override
    public Result validateItem(SyncItem2 context) {
        return Result.OK;
    }

    @Override
    public Result applyRemoteUpdate(SyncItem parentFolder, ItemKey itemIds,
            SyncItemData fetchRequests, ItemKey[] itemChanges,
            ChangeKeySerializer[] changeKeys) {
         return Result.OK;
    }

    @Override
    public Result getStatus() {
        return Result.NOT_IMPLEMENTED;
    }

    @Override
    public Result replaceItem(SyncItem folder, ItemKey nativeIds, SyncItemData fetchRequests,
            ItemKey[] itemChanges, ChangeKeySerializer[] changeKeys,
            ItemKey[] deletedItems, ChangeKeySerializer[] changedKeys) {

        // Forwards to the six-argument updateItem with null in its fourth position; deletedItems
        // and changedKeys are not passed on.
        return updateItem(folder, nativeIds, fetchRequests, null, itemChanges, changeKeys);
    }

    @Override
    public Result updateFolder(SyncItem folder, TextItem parameters, SyncItem[] mappedItems,
            SyncItem[] existingChildren, ChangeKeySerializer[] changeKeys) {
        Z7Logger.fine("Z7ClientSyncDataStore", "DEFAULT [Z7SyncDataStore.updateFolder]");
        return Result.OK;
    }

    public Result pruneOldItems(int maxAge) {
        Z7Logger.fine("Z7ClientSyncDataStore", "NO PRUNING ACTION");
        // maxAge is ignored here and nothing is removed.
        return Result.OK;
    }

    protected int storeKey() {
        // Packs the content type above the low 8 bits, which hold the account id. For content type
        // 2 and account 5 this gives (2 << 8) | 5 = 517, the key of this store's persistent map.
        return ((contentType << 8) | accountId);
    }

    /**
     * Adds every persisted map row to both indexes without clearing them first, so a row replaces
     * any in-memory entry with the same key and all other entries remain. It synchronizes on this
     * store, not on getLock().
     */
    private synchronized void rebuildSyncCache() {
        PersistentStore ms = syncSession.getPersistentStore(4, storeKey());
        Z7Logger.finest("Z7ClientSyncDataStore", "[SYNC] Rebuilding sync cache... for store " + ms);
        final List list = ms.list();

        for (final Iterator it = list.iterator(); it.hasNext();) {
            final SyncMapItem item = (SyncMapItem) it.next();
            addItemToMap(item);
        }
        Z7Logger.fine("Z7ClientSyncDataStore", itemsByNativeId.size() + " items in sync cache");
    }

    /**
     * Writes the item at its local id and adopts the row id that the store returns. If the two
     * differ, for example when the item's id is -1 and write returns 42, the new id is stored back
     * into the identifier so later getLocalId calls find row 42. Any exception is logged at fine
     * level and swallowed.
     */
    synchronized void saveSyncMapItem(SyncMapItem item) {
        try {
            int itemId = getLocalId(item);

            // Save item for later, the cache is already updated with these changes
            //
            int mapId = syncSession.getPersistentStore(4, storeKey()).write(itemId,
                    item);
            
            // In case the id was not valid in the first place
            if (mapId != itemId) {
                // Each branch uses the setter that matches the getter chosen for that type in
                // getLocalId, so the two chains must stay in step. Any other key type gets no id
                // written back.
                if (item.getNativeId() instanceof SyncItemIdentifier) {
                    SyncItemIdentifier identifier = (SyncItemIdentifier) item.getNativeId();
                    identifier.setSyncMapId(mapId);
                } else if (item.getNativeId() instanceof FolderIdentifier) {
                    FolderIdentifier identifier = (FolderIdentifier) item.getNativeId();
                    identifier.setMapItemRowId(mapId);
                } else if (item.getNativeId() instanceof FeedFolderIdentifier) {
                    FeedFolderIdentifier folder = (FeedFolderIdentifier) item.getNativeId();
                    folder.setMapItemRowId(mapId);
                } else if (item.getNativeId() instanceof CalendarFolderIdentifier) {
                    CalendarFolderIdentifier folder = (CalendarFolderIdentifier) item.getNativeId();
                    folder.setParentId(mapId);
                }
            }

        } catch (final Exception e) {
            Z7Logger.fine("Z7ClientSyncDataStore", "saveSyncMapItem", e);
        }
    }

    public SyncMapItem findMapItem(ItemKey nativeId) {
        // Plain lookup by native id that does not take getLock(); it returns null when no item is
        // mapped.
        return (SyncMapItem) itemsByNativeId.get(nativeId);
    }

    public SyncMapItem findSyncItem(ItemKey nativeId) {
        return findMapItem(nativeId);
    }

    public SyncMapItem getSyncMapItem(ItemKey nativeId) {
        return findMapItem(nativeId);
    }

    @Override
    public int getRevision() {
        // Draws the next sync id for this content type from the account data cache.
        return dataSource.nextSyncId(contentType);
    }

    @Override
    public Result storeItem(SyncMapItem item) {
        Z7Logger.info("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").addMapItem] "
                + describeMapItem(item) + " " + item.getClass().getName());
        // Both indexes change under the lock, so a thread holding the lock sees them updated
        // together. The persistent write follows outside the lock, in saveSyncMapItem, which
        // synchronizes on this store.
        synchronized (getLock()) {
            itemsBySyncId.put(item.getItemId(), item);
            itemsByNativeId.put(item.getNativeId(), item);
        }
        saveSyncMapItem(item);

        return Result.OK;
    }

    /**
     * Helper that takes no lock itself. Its callers hold either this store's monitor
     * (rebuildSyncCache) or getLock() (updateItem). A put replaces any existing entry under the
     * same key.
     */
    private void addItemToMap(final SyncMapItem item) {
        Z7Logger.info("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").addItemToMap] "
                + describeMapItem(item) + " " + item.getClass().getName());
        itemsBySyncId.put(item.getItemId(), item);
        itemsByNativeId.put(item.getNativeId(), item);
    }

    /**
     * Delete a map item from the map storage
     *
     * @param id
     *            - the sync id of the item to delete
     */
    @Override
    public Result getItemResult(int id) {
        Z7Logger.fine("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(SDDataStore).deleteMapItem] " + id);

        synchronized (getLock()) {
            final SyncMapItem item = (SyncMapItem) itemsBySyncId
                    .remove(id);
            if (item != null) {
                itemsByNativeId.remove(item.getNativeId());

                int itemId = getLocalId(item);
                if (itemId != -1) {
                    syncSession.getPersistentStore(4, storeKey()).remove(itemId);
                }

                Z7Logger.fine("Z7ClientSyncDataStore", "deleted mapItem =  " + describeMapItem(item));
                return Result.OK;
            }
        }
        return Result.NOT_FOUND;
    }

    /**
     * Get a map item given a sync id
     * @param syncId the sync id
     * @param result - will contain the found item, or null
     * @return OK if the item was found, else NOT_FOUND
     */
    @Override
    public Result lookupItem(int syncId, SyncMapItem[] result) {
        // The caller supplies a one-slot array that receives the item or null; this read does not
        // take getLock().
        result[0] = (SyncMapItem) itemsBySyncId
                .get(syncId);
        Z7Logger.fine("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(itemSyncId...)] syncId = " + syncId
                + " map item " + describeMapItem(result[0]));
        return (result[0] == null ? Result.NOT_FOUND : Result.OK);
    }

    /**
     * Get a map item given an Z7 sync identifier
     * @param nativeId the native identifier
     * @param result - will contain the found item, or null
     * @return OK if the item was found, else NOT_FOUND
     */
    @Override
    public Result lookupItem(ItemKey nativeId, SyncMapItem[] result) {
        // Keys are matched through ItemKey's equals and hashCode, so an equal but distinct
        // identifier finds the same entry.
        result[0] = (SyncMapItem) itemsByNativeId.get(nativeId);
        Z7Logger.fine("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(Z7SyncItemIdentifier...)] native identidier= [" + nativeId
                + "] map item " + describeMapItem(result[0]));

        return (result[0] == null ? Result.NOT_FOUND : Result.OK);
    }

    /**
     * @return the values of all the map items we have
     */
    @Override
    public Iterator iterateItems() {
        // The iterator is backed by the live HashMap, so changes made while it is in use can make
        // it throw ConcurrentModificationException.
        return itemsByNativeId.values().iterator();
    }

    /**
     * Use this to synchronize any method calls where you are iterating over
     * items.
     *
     * @return the lock object
     */
    public final Object getLock() {
        // Returns itemsByNativeId itself, the same monitor that storeItem, getItemResult,
        // flushChanges and updateItem use.
        return itemsByNativeId;
    }

    public Result loadMap() {
        Z7Logger.fine("Z7ClientSyncDataStore", "[Z7SyncMapDataStore.loadMap()]");
        // rebuildSyncCache is reached only through this method, which the constructor calls once.
        rebuildSyncCache();
        return Result.OK;
    }

    /**
     * Subclass hook that resetAll runs after flushChanges to restore the store's own state.
     */
    abstract Result resolveState();
       
    @Override
    public final Result commitChanges() {
        Z7Account account = dataSource.getAccount();
        // Counts this commit in the stored change count for this content type (as the sync map
        // does on commit) and persists the account.
        account.incrementDataStoreCount((int) contentType);
        syncSession.getAccountList().updateAccount(account);
        return Result.OK;
    }

    @Override
    public final Result getItemById(int id) {
        Z7Account account = dataSource.getAccount();
        // Overwrites this content type's stored count with id and saves the account; getItemCount
        // reads the value back.
        account.setDataStoreCount(contentType, id);
        syncSession.getAccountList().updateAccount(account);
        return Result.OK;
    }

    @Override
    public final int getItemCount() {
        // Read from the account on each call, so it reflects commitChanges and getItemById as soon
        // as they return.
        return dataSource.getAccount().getDataStoreCount((int) contentType);
    }

    @Override
    public Result flushChanges() {
        Z7Logger.info("Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").resetMap] ");
        synchronized (getLock()) {
            // Clears both indexes together under the lock, then deletes the persistent map rows.
            itemsByNativeId.clear();
            itemsBySyncId.clear();
            syncSession.getPersistentStore(4, storeKey()).destroyStore();
        }
        return Result.OK;
    }

    Result resetAll() {
        // The && short-circuits, so resolveState runs only when flushChanges succeeds; a failure
        // of either gives FAILED.
        boolean success = Result.isSuccess(flushChanges()) && Result.isSuccess(resolveState());
        return (success ? Result.OK : Result.FAILED);
    }

    @Override
    public Result updateItem(SyncMapItem item) {
        Z7Logger.info("Z7ClientSyncDataStore", "updateMapItem called: item id " + item.getItemId() + ", folder id " + item.getFolderId()
                + ", is deleted: " + item.isDeleted());

        if (!item.isDeleted()) {
            if (item.getNativeId() instanceof SyncItemIdentifier) {
                // Stays 0 when the item's folder id is 0, so such items end up with parent 0.
                int parentLocalId = 0;

                // Resolve the local id of the parent folder so that the item
                // identifier can be updated to point at it
                //
                if (item.getFolderId() != 0) {
                    final boolean isSpecialFolderId = TextItem.isPercentInRange(item.getFolderId());
                    if (isSpecialFolderId) {
                        FolderIdentifier[] specialFolder = new FolderIdentifier[1];
                        // Special folder ids go to getSpecialFolder, which must place the resolved
                        // folder in slot 0 of the array.
                        if (Result.isFailure(getSpecialFolder(item.getFolderId(), specialFolder))) {
                            Z7Logger.severe("Z7ClientSyncDataStore", "Failed to get local id for special folder " + item.getFolderId());
                            return Result.NOT_FOUND;
                        }
                        parentLocalId = specialFolder[0].getLocalId();
                    } else {
                        SyncMapItem[] result = new SyncMapItem[1];
                        // Other folder ids are sync ids of folders in this same map, so the
                        // parent's own map item supplies its native key.
                        Result mapResult = lookupItem(item.getFolderId(), result);
                        ItemKey itemKey = (result[0] != null) ? result[0].getNativeId() : null;
                        // Fails with NOT_FOUND both when no map item exists and when one exists
                        // without a native key.
                        if (Result.isFailure(mapResult) || itemKey == null) {
                            Z7Logger.severe("Z7ClientSyncDataStore", "Failed to get sync map item parent folder local id "
                                            + item.getFolderId());
                            return Result.NOT_FOUND;
                        }

                        // Each parent key type keeps its local folder id in a different accessor;
                        // any other key type stops the update with UNSUPPORTED.
                        if (itemKey instanceof FeedFolderIdentifier) {
                            final FeedFolderIdentifier parent = (FeedFolderIdentifier) itemKey;
                            parentLocalId = parent.getFeedId();
                        } else if (itemKey instanceof CalendarFolderIdentifier) {
                            final CalendarFolderIdentifier parent = (CalendarFolderIdentifier) itemKey;
                            parentLocalId = parent.getLocalFolderId();
                        } else if (itemKey instanceof FolderIdentifier) {
                            final FolderIdentifier parent = (FolderIdentifier) itemKey;
                            parentLocalId = parent.getLocalId();
                        } else {
                            Z7Logger.severe("Z7ClientSyncDataStore", "Unsupported parent folder type " + item.getFolderId());
                            return Result.UNSUPPORTED;
                        }
                    }
                }

                final SyncItemIdentifier identifier = (SyncItemIdentifier) item.getNativeId();
                // Only a changed parent is written, into the identifier the item already carries.
                if (identifier.getParentFolder() != parentLocalId) {
                    Z7Logger.info("Z7ClientSyncDataStore", "Parent folder id changed, updating map item identifier ("
                                    + identifier.getParentFolder() + " -> " + parentLocalId + ")");
                    identifier.setParentFolder(parentLocalId);
                }
            }

            Z7Logger.fine("Z7ClientSyncDataStore", "[Z7SyncMapDataStore.updateMapItem] mapItem = " + describeMapItem(item));

            synchronized (getLock()) {
                addItemToMap(item);
                int itemId = getLocalId(item);

                // No row is written when the item has no local id or updates are disabled. A write
                // error is logged and returns FAILED; the in-memory copy is kept.
                if (itemId != -1 && updatesEnabled) {// If we have an
                    // existing item in the folder,
                    // update it
                    try {
                        syncSession.getPersistentStore(4, storeKey()).write(itemId, item);
                    } catch (Exception e) {
                        Z7Logger.severe("Z7ClientSyncDataStore", "FAILED to updateMapItem in the store.", e);
                        return Result.FAILED;
                    }
                }
            }
        } else {
            // The result of getItemResult is dropped, so a deleted item unknown to the map still
            // yields OK.
            getItemResult(item.getItemId());
        }

        return Result.OK;
    }
    
    /**
     * Picks the persistent row id by native key type, reading the same accessors that
     * saveSyncMapItem writes. Any other key is parsed from its key string through
     * Codecs.parseIntOrDefault. A value of -1 means no row, which callers test before writing or
     * removing.
     */
    private int getLocalId(SyncMapItem item) {
        int itemId;

        if (item.getNativeId() instanceof SyncItemIdentifier) {
            itemId = ((SyncItemIdentifier) item.getNativeId()).getSyncMapId();
        } else if (item.getNativeId() instanceof FolderIdentifier) {
            itemId = ((FolderIdentifier) item.getNativeId()).getMapItemRowId();
        } else if (item.getNativeId() instanceof FeedFolderIdentifier) {
            itemId = ((FeedFolderIdentifier) item.getNativeId()).getMapItemRowId();
        } else if (item.getNativeId() instanceof CalendarFolderIdentifier) {
            itemId = ((CalendarFolderIdentifier) item.getNativeId()).getParentId();
        } else {
            itemId = Codecs.parseIntOrDefault(item.getNativeId().getKey());
        }
        return itemId;
    }

    public static String describeMapItem(SyncMapItem item) {
        // A null item gives null, so the lookup logs can pass a missing result. A non-null item
        // must have a native id, because its key is read.
        if (item == null)
            return null;
        return new StringBuffer().append(" [parent folder] = ").append(item.getFolderId()).append(
                " [sync id] = ").append(item.getItemId()).append(" [native id] = ").append(
                item.getNativeId().getKey()).toString();

    }

    @Override
    public Result purgeFolder(SyncItem folder) {
        return Result.OK;
    }

    @Override
    public void notifyFolderResult(SyncItem folder, Result result) {

    }

    public int getFolderId() {
        return folderId;
    }

    /** The mail store keeps its NACK retry count in getFolderId. */
    public int getRetryCount() {
        return getFolderId();
    }

    public void onCleanup() {
    }

    public void onFlush() {
    }

    public Result loadFromStream(short streamType, InputStream stream) {
        return Result.NOT_IMPLEMENTED;
    }

    protected void setAccount(final Account account) {
    }

    public void setPaused(boolean pause) {
        // paused is volatile, so a change made here is seen by other threads that call isPaused.
        this.paused = pause;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Return whether the status code is a valid one. The status codes 0 and 6
     * are not valid.
     *
     * @param status
     *            the status code
     * @return true if valid
     */
    public boolean isValidStatus(int status) {
        return status != 0 && status != 6;
    }
}
