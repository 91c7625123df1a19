/*
 * Keeps, for one account and content type, a two-way index of sync map items (by integer sync id
 * and by native identifier) mirrored in a persistent record store, and supplies default answers
 * for the sync data store callbacks that subclasses override. The constructor loads every stored
 * record into both in-memory maps. After that, addMapItem, updateMapItem, deleteMapItem and
 * resetMap change the maps and the store together. Each map item's store row is found through its
 * native identifier, which carries the row id, and saveSyncMapItem writes a newly assigned row id
 * back into that identifier. Compound map changes lock on the native-id map, while the cache
 * rebuild and the record save synchronize on the instance itself.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncDataStore;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapDataStore;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class Z7ClientSyncDataStore extends Z7ClientService implements
        Z7SyncDataStore, Z7SyncMapDataStore {

    static final public String TAG = "Z7ClientSyncDataStore";
    
    /**
     * Shared by every instance. When false, updateMapItem changes only the in-memory maps and
     * skips rewriting the stored record; addMapItem and deleteMapItem ignore it.
     */
    public static boolean m_isUpdateSyncLogToDB = true;
    /** Native id - Sync MapItem */
    private final HashMap<Z7SyncItemIdentifier, Z7SyncMapItem> m_nativeId2Item = new HashMap<Z7SyncItemIdentifier, Z7SyncMapItem>();
    /**
     * Index by getItemId, kept in step with m_nativeId2Item so each item can be reached either
     * way.
     */
    private final IntArrayMap m_syncId2Item = new IntArrayMap(29);
    
    /** Account */
    protected final AccountDataCache m_cache;
    /**
     * Read once from the cache; it is OR-ed into the store key built by getAccountAndContentId.
     */
    protected final int m_accountId;

    /** indicates that the client is waiting for an update of items from the server */
    private volatile boolean m_waitingForUpdates = false;
    
    /**
     * Starts at -1 and is exposed through getRetries; no code in this class assigns it.
     */
    protected int m_retries = -1;
    
    Z7ClientSyncDataStore(ClientContext context, AccountDataCache cache,
            short contentId) {
        super(context, cache.getAccount(), contentId);
        m_cache = cache;
        m_accountId = m_cache.getAccountId();
        // Fills both maps from the persistent store before the constructor returns, so lookups
        // work on a new instance.
        loadMap();
    }
    
    @Override
    protected boolean isSyncable() {
        return true;
    }
    
    @Override
    public Z7Result findDuplicate(Z7SyncFolderIdentifier folderId,
            Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier) {
        // Reports no duplicate and leaves newIdentifier unfilled.
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier,
            Z7Folder itemData, Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result checkForUpdatesRequested() {
        return Z7Result.Z7_S_NOTHING_TO_DO;
    }

    @Override
    public void dataDeliveryPending(short packageType, Object token) {
        Z7Logger.d(TAG, "[Z7SyncDataStore.dataDeliveryPending] token = " + token);
    }
    
    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }
    
    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier,
            Z7Folder[] outItemData, Z7Folder requestedTemplate) {
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier,
            Z7Folder[] outItemData) {
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData,
            Z7SyncItemData requestedTemplate) {
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result getItemForResolve(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData,
            Z7SyncItemData resolveTemplate) {
        // Resolving takes the same path as a normal fetch, with the resolve template passed as the
        // requested template.
        return getItem(folderIdentifier, identifier, outItemData, resolveTemplate);
    }
    
    @Override
    public Z7Result getSpecialFolderIdentifier(int specialFolderId,
            Z7SyncFolderIdentifier[] folderIdentifier) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }
    
    @Override
    public Z7Result getSyncSpecialFolderIdentifier(
            Z7SyncFolderIdentifier folderIdentifier, int[] outId) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }
    
    @Override
    public boolean hasFolder(Z7SyncFolderIdentifier folderIdentifier) {
        // Relies on getFolder filling slot 0. The base getFolder leaves it null, so this answers
        // false unless a subclass overrides getFolder.
        Z7Folder[] folder = new Z7Folder[1];
        getFolder(folderIdentifier, folder);
        return folder[0] != null;
    }
    
    @Override
    public boolean hasItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier) {
        return false;
    }
    
    @Override
    public boolean isItemUpToDateForChange(
            Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier,
            Z7SyncItemChangeKey changeKey, Z7SyncItem receivedChange) {
        return true;
    }
    
    @Override
    public Z7Result mergeEntries(Z7SyncItemData primaryItemData,
            Z7SyncItemData secondaryItemData, Z7SyncItemData[] resultItemData) {
        Z7Logger.w(TAG, "TODO [Z7SyncDataStore.mergeEntries] primary = "
                + primaryItemData + " secondary " + secondaryItemData);
        return Z7Result.Z7_OK;
    }

    public int getNumberOfItemsInMap() {
        return m_nativeId2Item.size();
    }
    
    @Override
    public Z7Result prepareForProcessingReceivedItem(Z7SyncItem receivedItem) {
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result processReceivedItemResponse(
            Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result refreshAllRequested() {
        return Z7Result.Z7_S_NOTHING_TO_DO;
    }
    
    @Override
    public Z7Result replaceItem(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier,
            Z7SyncItemChangeKey[] newChangeKey, Z7SyncItemIdentifier[] deletedIdentifier,
            Z7SyncItemChangeKey[] initialChangeKey) {
        // Treated as a plain update with a null old change key; deletedIdentifier and
        // initialChangeKey are left untouched.
        return updateItem(folderIdentifier, identifier, itemData, null, newIdentifier, newChangeKey);
    }
    
    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier folderIdentifier,
            Z7Folder itemData,
            Z7SyncFolderIdentifier[] newParentFolderIdentifier,
            Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        Z7Logger.d(TAG, "DEFAULT [Z7SyncDataStore.updateFolder]");
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result pruneOldItems() {
        // Passes -1 as the item limit; the base overload ignores it and prunes nothing.
        return pruneOldItems(-1);
    }
    
    public Z7Result pruneOldItems(int maxNumberOfItems) {
        Z7Logger.d(TAG, "NO PRUNING ACTION");
        return Z7Result.Z7_OK;
    }
    
    protected int getAccountAndContentId() {
        // Store key with the content id shifted above the account id. For example, content 257 and
        // account 2 give 257 << 8 | 2 = 65794.
        return m_contentId << 8 | m_accountId;
    }
    
    /**
     * Runs under the instance monitor, not the map lock; addItemToMap itself takes no lock.
     */
    private synchronized void rebuildSyncCache() {
        PersistenceCore store = m_context.getStore(
                4, getAccountAndContentId());
        Z7Logger.v(TAG, "[SYNC] Rebuilding sync cache... for store " + store);
        // Every record of this account's content store is indexed into both maps, and the cast
        // requires each record to be a Z7SyncMapItem. Entries already in the maps are not cleared
        // first.
        List<Object> items = store.getRecords();
        for (Object item : items)
        {
            Z7SyncMapItem smi = (Z7SyncMapItem) item;
            addItemToMap(smi);
        }
        
        Z7Logger.d(TAG, m_nativeId2Item.size() + " items in sync cache");
    }

    synchronized void saveSyncMapItem(Z7SyncMapItem smi)
    {
        try
        {
            // Current row id read from the native identifier; setRecord receives it and returns
            // the row the record ended up in.
            int localId = getMapItemLocalId(smi);
            int newLocalId = m_context.getStore(4,
                    getAccountAndContentId()).setRecord(localId, smi);

            // If the store returns another row, e.g. 12 for an identifier that held -1, that id is
            // written into the native identifier so later updates and deletes target row 12.
            // Identifier types not listed here keep their old value.
            if (newLocalId != localId)
            {
                if (smi.getNativeId() instanceof SDSyncItemIdentifier)
                {
                    ((SDSyncItemIdentifier) smi.getNativeId()).setSyncMapItemId(newLocalId);
                }
                else if (smi.getNativeId() instanceof Z7MailFolderIdentifier)
                {
                    ((Z7MailFolderIdentifier) smi.getNativeId()).setSyncMapItemRowId(newLocalId);
                }
                else if (smi.getNativeId() instanceof Z7FeedFolderIdentifier)
                {
                    ((Z7FeedFolderIdentifier) smi.getNativeId()).setSyncMapItemRowId(newLocalId);
                }
                else if (smi.getNativeId() instanceof Z7CalendarFolderIdentifier)
                {
                    ((Z7CalendarFolderIdentifier) smi.getNativeId()).setSyncMapItemRowId(newLocalId);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, and callers get no signal; addMapItem has
            // already put the item in both maps by then.
            Z7Logger.d(TAG, "saveSyncMapItem", e);
        }
    }
    
    public Z7SyncMapItem getMapItem(Z7SyncItemIdentifier smi) {
        // Lookup by native identifier without taking the map lock.
        return m_nativeId2Item.get(smi);
    }
    
    /*
     * API provided by implementors of SyncMapDataStore below... Most customization will be
     * done within the functions above by subclasses.
     */
    
    public int nextSyncId() {
        return m_cache.nextSyncId(m_contentId);
    }    
    
    public int nextTransactionId() {
        return m_cache.nextTransactionId();
    }

    public Z7Result addMapItem(Z7SyncMapItem mapItem) {
        Z7Logger.i(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
                + ").addMapItem] " + toStringZ7SyncMapItem(mapItem) + " "
                + mapItem.getClass().getName());
        
        // Both indexes change under one lock, so no other locked map change can see the item in
        // only one of them. The store write follows outside this lock.
        synchronized (getMapLock()) {
            m_syncId2Item.put(mapItem.getItemId(), mapItem);
            m_nativeId2Item.put(mapItem.getNativeId(), mapItem);
        }
        saveSyncMapItem(mapItem);
        return Z7Result.Z7_OK;
    }
    
    private void addItemToMap(Z7SyncMapItem mapItem) {
        Z7Logger.i(TAG, "[Z7SyncMapDataStore(Content" + m_contentId + ").addItemToMap] "
                + toStringZ7SyncMapItem(mapItem) + " " + mapItem.getClass().getName());
        m_syncId2Item.put(mapItem.getItemId(), mapItem);
        m_nativeId2Item.put(mapItem.getNativeId(), mapItem);
    }
    
    public Z7Result deleteMapItem(int itemId) {
        Z7Logger.d(TAG, "[Z7SyncMapDataStore(SDDataStore).deleteMapItem] " + itemId);
        synchronized (getMapLock()) {
            // The removed entry supplies the native id to drop from the other map. An id unknown
            // here returns Z7_E_NOT_FOUND and leaves the store untouched.
            Z7SyncMapItem mapItem = (Z7SyncMapItem) m_syncId2Item.remove(itemId);
            if (mapItem != null) {
                m_nativeId2Item.remove(mapItem.getNativeId());
                int mapItemLocalId = getMapItemLocalId(mapItem);
                // -1 marks an item with no known store row, so only the in-memory entries are
                // removed.
                if (mapItemLocalId != -1)
                    m_context.getStore(4, getAccountAndContentId())
                            .removeRecord(mapItemLocalId);
                
                Z7Logger.d(TAG, "deleted mapItem =  " + toStringZ7SyncMapItem(mapItem));
                return Z7Result.Z7_OK;
            } else {
                return Z7Result.Z7_E_NOT_FOUND;
            }
        }
    }
    
    public Z7Result getMapItem(int itemSyncId, Z7SyncMapItem[] outItem) {
        // Writes outItem[0] even on a miss, storing null there, so callers must pass an array of
        // at least one element.
        Z7SyncMapItem res = outItem[0] = (Z7SyncMapItem) m_syncId2Item.get(itemSyncId);
        Z7Logger.d(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
                + ").getMapItem(itemSyncId...)] syncId = " + itemSyncId + " map item "
                + toStringZ7SyncMapItem(res));
        return res == null ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
    }
    
    public Z7Result getMapItem(Z7SyncItemIdentifier nativeId, Z7SyncMapItem[] outItem) {
        // Same contract as the sync-id overload, keyed by native identifier instead.
        Z7SyncMapItem res = outItem[0] = m_nativeId2Item.get(nativeId);
        Z7Logger.d(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
                + ").getMapItem(Z7SyncItemIdentifier...)] native identidier= "
                + "[" + nativeId + "] map item " + toStringZ7SyncMapItem(res));
        return res == null ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
    }
    
    public Iterator iterateItems() {
        // Live view of the native-id map. A thread iterating it while another changes the map
        // needs to hold getMapLock, since HashMap iterators fail on concurrent change.
        return m_nativeId2Item.values().iterator();
    }

    final public Object getMapLock() {
        // The native-id map doubles as the lock object for all compound map changes.
        return m_nativeId2Item;
    }
    
    public Z7Result loadMap() {
        Z7Logger.d(TAG, "[Z7SyncMapDataStore.loadMap()]");
        // Adds stored records on top of whatever the maps already hold.
        rebuildSyncCache();
        return Z7Result.Z7_OK;
    }

    public final Z7Result updateDataStoreChangeCount()
    {
        Z7Account account = m_cache.getAccount();
        // The increment is applied to the cached account object, and then the whole account is
        // written back through the system data cache.
        account.increaseDataStoreChangeCount(m_contentId);
        m_context.getSystemDataCache().updateAccount(account);
        return Z7Result.Z7_OK;
    }

    public final Z7Result setCurDataStoreChangeCount(int dataStoreChangeCount)
    {
        Z7Account account = m_cache.getAccount();
        account.setDataStoreChangeCount(m_contentId, dataStoreChangeCount);
        m_context.getSystemDataCache().updateAccount(account);
        return Z7Result.Z7_OK;
    }

    public final int getCurDataStoreChangeCount()
    {
        Z7Account account = m_cache.getAccount();
        // Reads the cached account, so it reflects changes made by the two setters above.
        return account.getDataStoreChangeCount(m_contentId);
    }

    public Z7Result resetMap() {
        Z7Logger.i(TAG, "[Z7SyncMapDataStore(Content" + m_contentId
                + ").resetMap] ");
        synchronized (getMapLock()) {
            // Both indexes are cleared and the whole backing store destroyed under one lock, so no
            // other locked map change can interleave.
            m_nativeId2Item.clear();
            m_syncId2Item.clear();
            m_context.getStore(4, getAccountAndContentId())
                    .destroyStore();
        }
        return Z7Result.Z7_OK;
    }
    
    Z7Result deleteAllData() {
        // && short-circuits, so deleteDataStore is not called if resetMap fails; a failure of
        // either call yields Z7_E_FAIL.
        return Z7Result.Z7_SUCCEEDED(resetMap())
                && Z7Result.Z7_SUCCEEDED(deleteDataStore()) ? Z7Result.Z7_OK
                : Z7Result.Z7_E_FAIL;
    }
    
    abstract Z7Result deleteDataStore();
    
    public Z7Result updateMapItem(Z7SyncMapItem mapItem) {
        Z7Logger.i(TAG, "updateMapItem called: item id " + mapItem.getItemId()
                + ", folder id " + mapItem.getParentFolderId()
                + ", is deleted: " + mapItem.isDeleted());
        if (!mapItem.isDeleted()) {
            // Only identifiers of this type get their local parent folder id recomputed from the
            // server parent id; other types go straight to re-indexing.
            if (mapItem.getNativeId() instanceof SDSyncItemIdentifier) {
                int newLocalFolderId = 0;

                // Parent id 0 leaves newLocalFolderId at 0, so the identifier's parent is set to 0
                // below.
                if (mapItem.getParentFolderId() != 0) {
                    // Predefined ids are mapped through getSpecialFolderIdentifier. In this class
                    // that returns Z7_E_UNSUPPORTED, so such items fail with Z7_E_NOT_FOUND unless
                    // a subclass overrides it.
                    if (Z7Folder.isPredefinedFolderId(mapItem.getParentFolderId())) {
                        Z7MailFolderIdentifier[] tmpFolderId = new Z7MailFolderIdentifier[1];
                        
                        if (Z7Result.Z7_FAILED(getSpecialFolderIdentifier(mapItem.getParentFolderId(), tmpFolderId))) {
                            Z7Logger.e(TAG, "Failed to get local id for special folder " +
                                    mapItem.getParentFolderId());
                            return Z7Result.Z7_E_NOT_FOUND;
                        }
                        
                        newLocalFolderId = tmpFolderId[0].getId();
                    }
                    else {
                        // Check parent map item
                        Z7SyncItemIdentifier nativeIdObj = null;
                        Z7SyncMapItem[] syncItem = new Z7SyncMapItem[1];
                        // Any other parent is looked up as a map item by sync id. A failed lookup
                        // or a missing native id aborts with Z7_E_NOT_FOUND before anything
                        // changes.
                        Z7Result result = getMapItem(mapItem.getParentFolderId(), syncItem);
                        if (syncItem[0] != null) {
                            nativeIdObj = syncItem[0].getNativeId();
                        }

                        if (Z7Result.Z7_FAILED(result) || nativeIdObj == null) {
                            Z7Logger.e(TAG, "Failed to get sync map item parent folder local id " +
                                    mapItem.getParentFolderId());
                            return Z7Result.Z7_E_NOT_FOUND;
                        }
                        
                        // The local folder id depends on the parent identifier's type: getId for
                        // feed and mail folders, getNativeId for calendar folders.
                        if (nativeIdObj instanceof Z7FeedFolderIdentifier) {
                            newLocalFolderId = ((Z7FeedFolderIdentifier)nativeIdObj).getId();
                        }
                        else if (nativeIdObj instanceof Z7CalendarFolderIdentifier) {
                            newLocalFolderId = ((Z7CalendarFolderIdentifier)nativeIdObj).getNativeId();
                        }
                        else if (nativeIdObj instanceof Z7MailFolderIdentifier) {
                            newLocalFolderId = ((Z7MailFolderIdentifier)nativeIdObj).getId();
                        }
                        else {
                            Z7Logger.e(TAG, "Unsupported parent folder type "
                                    + mapItem.getParentFolderId());
                            return Z7Result.Z7_E_UNSUPPORTED;
                        }
                    }
                }

                // Update map item nativeId
                SDSyncItemIdentifier identifier = (SDSyncItemIdentifier) mapItem.getNativeId();
                
                // Check if parent folder id was changed
                if (identifier.getParentFolderId() != newLocalFolderId) {
                    Z7Logger.i(TAG, "Parent folder id changed, " +
                            "updating map item identifier (" +
                            identifier.getParentFolderId() + " -> " + newLocalFolderId + ")");
                    // Mutates the identifier object that is also this item's key in
                    // m_nativeId2Item; addItemToMap below puts the item again under it.
                    identifier.setParentFolderId(newLocalFolderId);
                }
            }

            Z7Logger.d(TAG, "[Z7SyncMapDataStore.updateMapItem] mapItem = "
                    + toStringZ7SyncMapItem(mapItem));
            
            synchronized (getMapLock()) {
                // Re-puts the item in both maps, replacing any entry with the same sync id or
                // native id. The store row is then rewritten only when its id is known and
                // m_isUpdateSyncLogToDB is set.
                addItemToMap(mapItem);
                int mapItemLocalId = getMapItemLocalId(mapItem);
                if (mapItemLocalId != -1 && m_isUpdateSyncLogToDB) {
                    try {
                        m_context.getStore(4, getAccountAndContentId()).setRecord(mapItemLocalId,
                                mapItem);
                    }
                    catch (Exception ex) {
                        Z7Logger.e(TAG, "FAILED to updateMapItem in the store.", ex);
                        // On a store failure the maps already hold the updated item, while the
                        // stored record keeps its old contents.
                        return Z7Result.Z7_E_FAIL;
                    }
                }
            }
        } else {
            // The result of deleteMapItem is ignored, so a deleted item that was never mapped
            // still yields Z7_OK.
            deleteMapItem(mapItem.getItemId());
        }
        return Z7Result.Z7_OK;
    }

    private int getMapItemLocalId(Z7SyncMapItem mapItem)
    {
        int syncMapItemLocalId;
        
        if (mapItem.getNativeId() instanceof SDSyncItemIdentifier)
        {
            SDSyncItemIdentifier id = (SDSyncItemIdentifier) mapItem.getNativeId();
            syncMapItemLocalId = id.getSyncMapItemLocalId();
        }
        else if (mapItem.getNativeId() instanceof Z7MailFolderIdentifier)
        {
            Z7MailFolderIdentifier id = (Z7MailFolderIdentifier) mapItem.getNativeId();
            syncMapItemLocalId = id.getSyncMapItemRowId();
        }
        else if (mapItem.getNativeId() instanceof Z7FeedFolderIdentifier)
        {
            Z7FeedFolderIdentifier id = (Z7FeedFolderIdentifier) mapItem.getNativeId();
            syncMapItemLocalId = id.getSyncMapItemRowId();
        }
        else if (mapItem.getNativeId() instanceof Z7CalendarFolderIdentifier)
        {
            Z7CalendarFolderIdentifier id = (Z7CalendarFolderIdentifier) mapItem.getNativeId();
            syncMapItemLocalId = id.getSyncMapItemRowId();
        }
        else
        {
            // For any other identifier type, the native id string itself is parsed as the row id.
            syncMapItemLocalId = TextUtil.parseInt(mapItem.getNativeId().toNativeId());
        }
        return syncMapItemLocalId;
    }
    
    public static String toStringZ7SyncMapItem(Z7SyncMapItem syncMapItem) {
        // Null input gives null; a non-null item must have a non-null native id, or toNativeId
        // throws.
        String s = null;
        if (syncMapItem == null)
            s = null;
        else {
            StringBuffer buff = new StringBuffer();
            buff.append(" [parent folder] = ");
            buff.append(syncMapItem.getParentFolderId());
            buff.append(" [sync id] = ");
            buff.append(syncMapItem.getItemId());
            buff.append(" [native id] = ");
            buff.append(syncMapItem.getNativeId().toNativeId());
            s = new String(buff.toString());
        }
        return s;
    }

    @Override
    public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) {
        return Z7Result.Z7_OK;
    }

    @Override
    public void remotePurgeFolderContentsCompleted(Z7SyncFolderIdentifier folderIdentifier,
            Z7Result result) {
        
    }
    
    public int getRetries() {
        return m_retries;
    }
    
    /**
     * No-op hooks left for subclasses to override.
     */
    public void flush() {}
    
    public void loadMapWithSyncIds(Integer[] itemSyncIds) {}

    public void releaseStore(){}

    public Z7Result processCommandResponse(short command, InputStream stream) {
        // Default: no command response is handled.
        return Z7Result.Z7_S_NOTHING_TO_DO;
    }

    /**
     * Indicating that the client is waiting for an item update
     */
    public void setWaitingForUpdates(boolean value)
    {
        m_waitingForUpdates = value;
    }

    /**
     * Returning true if the client is waiting for an item update from the server
     */
    public boolean isWaitingForUpdates()
    {
        return m_waitingForUpdates;
    }

    /**
     * No need to call the super of this function.
     */
    public void setContentReadOnly(boolean isReadOnly) {
    }

    /**
     * The base content is never read-only, and setContentReadOnly above stores nothing.
     */
    public boolean isContentReadOnly() {
        return false;
    }
    
    public boolean isHighPriority(int transactionId) {
        // Every transaction id except 0x00 and 0x06 counts as high priority, e.g. 1 gives true and
        // 6 gives false.
        return transactionId != 0x00 && transactionId != 0x06;
    }

    protected void onAccountPairedWithAccountManager(Account accoount) {}

    public void updateFolderSyncModes () {}
}
