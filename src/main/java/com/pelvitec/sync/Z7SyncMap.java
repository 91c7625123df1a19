/*
 * Keeps the sync map, which pairs sync ids with native item identifiers and stores, per item, a
 * change key, local and remote change counts, state flags and a chain of pending change items, all
 * held in the map data store reached through the service info. Handlers report local and remote
 * adds, changes, deletes, prunes and moves through public wrappers that fill in defaults and call
 * the protected _item methods. Each _item method first records the item in the current processing
 * pass. It then either applies the change to the stored item or, when commits are delayed, queues
 * a pending change item, and usually writes the item back. Lookup methods translate between sync
 * ids and native ids: predefined folders are resolved through the data store, and sync folder id 0
 * maps to a null identifier. Results travel as Z7Result codes, with outputs in one-element arrays,
 * and when processing ids are tracked each pass must begin with beginProcessingPass.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class Z7SyncMap
{
    private Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncMap");
    
    /**
     * The processing id starts at 0, so the first beginProcessingPass makes the current pass 1,
     * and the per-item table of pass ids starts empty. bDelayCommit decides whether changes are
     * queued as pending change items or applied directly to the stored item. trackProcessingIds
     * turns all per-pass bookkeeping on or off.
     */
    public Z7SyncMap(short nHandlerType, Z7SyncServiceInfo serviceInfo, boolean bDelayCommit, boolean trackProcessingIds)
    {
        m_nHandlerType = nHandlerType;
        m_serviceInfo     = serviceInfo;
        m_nCurProcessingId = 0;
        m_bDelayCommit = bDelayCommit;
        m_trackProcessingIds = trackProcessingIds;
        m_lastProcessingIds = new HashMap();
        m_latestProcessPassIdWithError = 0;
    }
    
    /**
     * Clears the whole map in the data store. A client handler gets Z7_OK regardless of anything
     * else; every other handler type gets the result of updateDataStoreChangeCount, which runs
     * only after the reset.
     */
    public Z7Result resetAll()
    {
        m_serviceInfo.getMapDataStore().resetMap();
        return (m_nHandlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT) ? (Z7Result.Z7_OK) : (m_serviceInfo.getMapDataStore().updateDataStoreChangeCount());
    }
    
    //  Handler calls these methods as it detects changes, successfully makes changes,
    //  and executes operations sent by a remote handler.  Returns one of the following:
    //      Z7_E_NOT_FOUND (for _itemChanged, _itemDeleted, _itemPruned, _itemMoved only)
    //      the result of the map data store operation (otherwise)

    public Z7Result itemAdded(int nParentFolderId, int nItemId,
                               Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pChangeKey,
                               short nDataType)
    {
        // Local add: the remote change count is 0 and the item is never marked queued. For an item
        // that already exists, _itemAdded raises its local change count instead.
        return _itemAdded(true, nParentFolderId, nItemId, pNativeId, pChangeKey,
                            nDataType, (short)0, false);
    }

    public Z7Result itemRemotelyAdded(int nParentFolderId, int nItemId,
                                        Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pChangeKey,
                               short nDataType, short remoteChangeCount,
                               boolean bQueued)
    {
        // Remote add: the sender's change count is stored on the item, bQueued may add flag 32,
        // and the local change count is left alone.
        return _itemAdded(false, nParentFolderId, nItemId, pNativeId, pChangeKey,
                            nDataType, remoteChangeCount, bQueued);
    }

    /**
     * Most general local change entry point; the two shorter overloads below default bForceUpdate
     * and silentUpdate to false.
     */
    public Z7Result itemChanged(int nUpdatedParentFolderId, int nItemId,
                                 Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pLatestChangeKey,
                                 boolean bForceUpdate,
                                 boolean silentUpdate)
    {
        return _itemChanged(true, nUpdatedParentFolderId, nItemId, pNativeId, pLatestChangeKey, 
                            bForceUpdate, silentUpdate, (short)0);
    }
    
    public Z7Result itemChanged(int nUpdatedParentFolderId, int nItemId,
                                   Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pLatestChangeKey,
                                   boolean bForceUpdate)
    {
        return itemChanged(nUpdatedParentFolderId, nItemId, pNativeId, pLatestChangeKey, 
                           bForceUpdate, false);
    }
    
    public Z7Result itemChanged(int nUpdatedParentFolderId, int nItemId,
                                 Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pLatestChangeKey)
    {
        return itemChanged(nUpdatedParentFolderId, nItemId, pNativeId, pLatestChangeKey, false, false);
    }

    /**
     * Remote changes are never forced or silent. The passed count is compared with the stored
     * remote count to decide whether anything changed at all.
     */
    public Z7Result itemRemotelyChanged(int nUpdatedParentFolderId, int nItemId,
                                           Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pLatestChangeKey,
                                           short remoteChangeCount)
    {
        return _itemChanged(false, nUpdatedParentFolderId, nItemId, pNativeId, pLatestChangeKey, false, false, remoteChangeCount);
    }

    public Z7Result itemDeleted(int nItemId)
    {
        return _itemDeleted(true, nItemId, (short)0);
    }

    public Z7Result itemRemotelyDeleted(int nItemId, short remoteChangeCount)
    {
        return _itemDeleted(false, nItemId, remoteChangeCount);
    }
    
    /**
     * applyImmediately lets a local prune skip the pending queue when commits are delayed, but
     * only while the item has no pending changes.
     */
    public Z7Result itemPruned(int nItemId, boolean applyImmediately)
    {
        return _itemPruned(true, nItemId, (short)0, applyImmediately);
    }
    
    /**
     * Only a local move entry point exists, and no new parent folder is supplied, so the item
     * keeps its current parent folder id.
     */
    public Z7Result itemMoved(int nItemId, boolean applyImmediately)
    {
        return _itemMoved(true, nItemId, (short)0, applyImmediately);
    }
    
    /**
     * applyImmediately false has no effect for a remote prune: remote changes are queued only when
     * commits are delayed and the item already has pending changes.
     */
    public Z7Result itemRemotelyPruned(int nItemId, short remoteChangeCount)
    {
        return _itemPruned(false, nItemId, remoteChangeCount, false);
    }

    //  Allow the data conversion handler to find out information about the contents of the 
    //  data store

    public boolean hasItem(int nItemId)
    {
        // The one-element array is the data store's output slot; only whether the lookup succeeded
        // matters here.
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(nItemId, mapItem));
    }

    public boolean isMapped(Z7SyncItemIdentifier pNativeId)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        return Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(pNativeId, mapItem));
    }

    /**
     * Looks the entry up by native id and deletes it by its sync id. When the native id is not
     * mapped, it returns Z7_E_NOT_FOUND without touching the store.
     */
    public Z7Result dissociateItem(Z7SyncItemIdentifier pNativeId)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        Z7Result      nResult;

        if (Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(pNativeId, mapItem)))
        {
            //  There is an existing position in the SyncMap.  Just
            //  delete it from the map.
            nResult = m_serviceInfo.getMapDataStore().deleteMapItem(mapItem[0].getItemId());
        }
        else
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("Unable to find item : " + pNativeId);
            }
            
            nResult = Z7Result.Z7_E_NOT_FOUND;
        }

        return nResult;
    }
    
    /**
     * A null new id means the item should leave the map, so the call falls through to
     * dissociateItem. Otherwise the entry keeps its sync id; only its native id is replaced, and
     * the item is written back.
     */
    public Z7Result reassociateItem(Z7SyncItemIdentifier pCurNativeId, Z7SyncItemIdentifier pNewNativeId)
    {
        Z7Result nResult;
    
        if (pNewNativeId == null)
        {
            nResult = dissociateItem(pCurNativeId);
        }
        else
        {
            Z7SyncMapItem[] mapItem = new Z7SyncMapItem[1];
        
            if (Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(pCurNativeId, mapItem)))
            {
                mapItem[0].setNativeId(pNewNativeId);
                nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem[0]);
            }
            else
            {
                if (m_logger.isDebugEnabled())
                {
                    m_logger.debug("Unable to find item : " + pCurNativeId);
                }
                
                nResult = Z7Result.Z7_E_NOT_FOUND;
            }
        }
    
        return nResult;
    }
    
    //  getContainingFolder
    //
    //  Returns the native containing folder id of the item represented by the
    //  passed-in native id according to the information in the SyncMap.
    
    public Z7SyncFolderIdentifier getContainingFolder(Z7SyncItemIdentifier pNativeId)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        
        // Returns null both when the item is not mapped and when the folder translation fails, so
        // callers cannot tell the two cases apart.
        if (Z7Result.Z7_FAILED(m_serviceInfo.getMapDataStore().getMapItem(pNativeId, mapItem)))
            return null;
        Z7SyncFolderIdentifier pNativeFolderId[] = new Z7SyncFolderIdentifier[1];
        Z7Result nResult;
        // The stored parent is a sync folder id and is translated back to a native identifier. A
        // parent of 0 also yields null, because getNativeFolderIdFromSyncFolderId maps 0 to a null
        // identifier with Z7_OK.
        int syncFolderId = mapItem[0].getParentFolderId();
        int syncId = mapItem[0].getItemId();
        if (Z7Result.Z7_FAILED(
                nResult = getNativeFolderIdFromSyncFolderId(syncFolderId, pNativeFolderId)))
        {
            m_logger.warn("Failed to get native identifier of folder " + syncFolderId + "(" + syncId + ")");
            return null;
        }
        
        return pNativeFolderId[0];
    }
    
    public Z7SyncMapItem getItem(int nSyncId)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        // Null stands for any failed lookup, not only a missing item.
        return (Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(nSyncId, mapItem)) ? mapItem[0] : null);
    }
    
    public Z7SyncMapItem getItem(String nativeId)
    {
        return null;
    }
    
    public Z7SyncMapItem getItem(Z7SyncItemIdentifier nativeId)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        return (Z7Result.Z7_SUCCEEDED(m_serviceInfo.getMapDataStore().getMapItem(nativeId, mapItem)) ? mapItem[0] : null);
    }

    //  pendingChangeComplete
    //
    //  Completes the pending change of an item matching the given change counts
    //  and stores the updated item in the map.

    public Z7Result pendingChangeComplete(int nItemId, short localChangeCount, short remoteChangeCount)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        Z7Result         nResult = Z7Result.Z7_OK;

        nResult = m_serviceInfo.getMapDataStore().getMapItem(nItemId, mapItem);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        // The item itself decides from the two counts which pending change is complete. If it
        // reports failure, that result is returned and the store is not written.
        nResult = mapItem[0].pendingChangeComplete(localChangeCount, remoteChangeCount);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        // Only a successful completion is persisted.
        return m_serviceInfo.getMapDataStore().updateMapItem(mapItem[0]);
    }

    //  removePendingChange
    //
    //  Only has an effect when commits are delayed.

    public Z7Result removePendingChange(int nItemId, short localChangeCount, short remoteChangeCount)
    {
        Z7Result nResult;

        // All of the _item methods queue pending changes only when commits are delayed, so without
        // delayed commits there is nothing to remove.
        if (m_bDelayCommit == false)
        {
            nResult = Z7Result.Z7_OK;
            return nResult;
        }

        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        nResult = Z7Result.Z7_OK;

        nResult = m_serviceInfo.getMapDataStore().getMapItem(nItemId, mapItem);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        // The item drops the pending change matching the two counts. Once the lookup has
        // succeeded, this method returns Z7_OK.
        mapItem[0].removePendingChange(localChangeCount, remoteChangeCount);

        return Z7Result.Z7_OK;
    }

    //  removePendingChanges
    //
    //  Only has an effect when commits are delayed.

    public Z7Result removePendingChanges(int nItemId)
    {
        Z7Result nResult;

        if (m_bDelayCommit == false)
        {
            nResult = Z7Result.Z7_OK;
            return nResult;
        }

        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        nResult = Z7Result.Z7_OK;

        nResult = m_serviceInfo.getMapDataStore().getMapItem(nItemId, mapItem);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        // Unlike removePendingChange, a failure reported by the item is passed back to the caller.
        nResult = mapItem[0].removePendingChanges();
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }
        else
        {
            return Z7Result.Z7_OK;
        }
    }

    //  getNextSyncId
    //
    //  When a sync conversion handler gets an add alert, it should ask the SyncMap for the
    //  next sync ID to use for the item.

    public Z7Result getNextSyncId(int []pOutSyncId)
    {
        // The id comes from the map data store and the result is always Z7_OK. pOutSyncId must
        // have at least one element.
        pOutSyncId[0] = m_serviceInfo.getMapDataStore().nextSyncId();

        return Z7Result.Z7_OK;
    }

    public Z7Result getNativeIdFromSyncId(int nItemId, Z7SyncItemIdentifier[] pOutIdentifier)
    {
        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        Z7Result         nResult =  Z7Result.Z7_OK;

        nResult = m_serviceInfo.getMapDataStore().getMapItem(nItemId, mapItem);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        pOutIdentifier[0] = mapItem[0].getNativeId();

        return nResult;
    }

    public Z7Result getSyncIdFromNativeId(Z7SyncItemIdentifier pIdentifier, int[] pOutItemId)
    {
        Z7Result nResult = Z7Result.Z7_OK;

        // data type 1 identifies a folder
        if (pIdentifier.getDataType() == 1)
        {
            // An identifier with data type 1 must be a Z7SyncFolderIdentifier, or this cast throws
            // ClassCastException. Folders then get the predefined-folder and null-to-0 handling.
            return getSyncFolderIdFromNativeFolderId((Z7SyncFolderIdentifier)pIdentifier, pOutItemId);
        }

        Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
        nResult = Z7Result.Z7_OK;

        nResult = m_serviceInfo.getMapDataStore().getMapItem(pIdentifier, mapItem);
        if (Z7Result.Z7_FAILED(nResult))
        {
            return nResult;
        }

        pOutItemId[0] = mapItem[0].getItemId();

        return nResult;
    }

    public Z7Result getNativeFolderIdFromSyncFolderId(int nFolderId, Z7SyncFolderIdentifier [] pOutFolderIdentifier)
    {
        Z7Result nResult = Z7Result.Z7_OK;

        // Predefined sync folder ids are never looked up in the map. Id 0 maps to a null native
        // identifier, and every other predefined id is asked of the data store.
        if (Z7Folder.isPredefinedFolderId(nFolderId) == true)
        {
            if (nFolderId == 0)
            {
                pOutFolderIdentifier[0] = null;
                nResult = Z7Result.Z7_OK;
            }
            else
            {
                nResult = m_serviceInfo.getDataStore().getSpecialFolderIdentifier(nFolderId,
                                                                                     pOutFolderIdentifier);
                // Any data store failure is reported as Z7_E_NOT_FOUND, so callers see a single
                // error code for every unresolved predefined folder.
                nResult = Z7Result.Z7_FAILED(nResult) ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
            }

        }
        else
        {
            Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
            nResult = Z7Result.Z7_OK;

            nResult = m_serviceInfo.getMapDataStore().getMapItem(nFolderId, mapItem);
            if (Z7Result.Z7_FAILED(nResult))
            {
                return nResult;
            }

            // This cast requires folders to be stored in the map with Z7SyncFolderIdentifier
            // native ids.
            pOutFolderIdentifier[0] = (Z7SyncFolderIdentifier)mapItem[0].getNativeId();
        }
        
        return nResult;
    }

    public Z7Result getSyncFolderIdFromNativeFolderId(Z7SyncFolderIdentifier pFolderIdentifier, int []pOutFolderId)
    {
        Z7Result nResult = Z7Result.Z7_OK;

        // Null is the inverse of sync folder id 0 in getNativeFolderIdFromSyncFolderId, so the two
        // methods round-trip that case.
        if (pFolderIdentifier == null)
        {
            pOutFolderId[0] = 0;
            nResult = Z7Result.Z7_OK;
        }
        else
        {
            //  Predefined folders are represented by reserved sync IDs that
            //  come from the data store.
    
            if (pFolderIdentifier.isFolderPredefined() == true)
            {
                nResult = m_serviceInfo.getDataStore().getSyncSpecialFolderIdentifier(pFolderIdentifier,
                                                                                         pOutFolderId);
                // As in the reverse lookup, any data store failure becomes Z7_E_NOT_FOUND.
                nResult = Z7Result.Z7_FAILED(nResult) ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
            }
            else
            {
                Z7SyncMapItem mapItem[] = new Z7SyncMapItem[1];
                nResult = Z7Result.Z7_OK;
        
                nResult = m_serviceInfo.getMapDataStore().getMapItem(pFolderIdentifier, mapItem);
                if (Z7Result.Z7_FAILED(nResult))
                {
                    return nResult;
                }
        
                pOutFolderId[0] = mapItem[0].getItemId();
            }
        }

        return nResult;
    }

    //  beginProcessingPass
    //
    //  Starts a new processing pass: forgets the items touched in the previous pass
    //  and advances the current processing id.

    public Z7Result beginProcessingPass()
    {
        // With tracking off, this call does nothing and the pass id stays 0. Clearing before
        // incrementing means the table only ever holds items touched during the current pass. For
        // example, after pass 3 touches items 7 and 9, this call empties the table and makes the
        // current pass 4.
        if (m_trackProcessingIds)
        {
            m_lastProcessingIds.clear();      
            m_nCurProcessingId++;
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("Beginning processing pass " + m_nCurProcessingId);
            }
        }
        
        return Z7Result.Z7_OK;
    }
    
    public int getCurProcessingId()
    {
        return m_nCurProcessingId;
    }
    
    /**
     * Because the table is cleared at the start of each pass, the result is either the current
     * pass id or 0; 0 also comes back when tracking is off.
     */
    public int getLastProcessingId(Z7SyncMapItem pItem)
    {
        if (!m_trackProcessingIds)
        {
            return 0;
        }
    
        Integer processingId = (Integer)m_lastProcessingIds.get(new Integer(pItem.getItemId()));
        return (processingId != null) ? (processingId.intValue()) : (0);
    }
    
    public int getLatestProcessPassIdWithError()
    {
        return m_latestProcessPassIdWithError;
    }

    public Iterator getMapIterator()
    {
        return m_serviceInfo.getMapDataStore().iterateItems();
    }
    
    /**
     * Only the server handler type gives true; a client or any other type gives false.
     */
    public boolean isServerMap()
    {
        return (m_nHandlerType == Z7SyncCommon.Z7_SYNC_HANDLER_SERVER);
    }
    
    public Z7Result setDataStoreChangeCount(int dataStoreChangeCount)
    {
        return m_serviceInfo.getMapDataStore().setCurDataStoreChangeCount(dataStoreChangeCount);
    }

    public int getDataStoreChangeCount()
    {
        return m_serviceInfo.getMapDataStore().getCurDataStoreChangeCount();
    }
    
    /**
     * True only when tracking is on and an _item method recorded this item during the current
     * pass. Example: in pass 5, itemChanged on item 12 stores 5 for it. A local update for item 12
     * later in pass 5 then returns true, while one in pass 6 returns false, because
     * beginProcessingPass cleared the table.
     */
    public boolean shouldIgnoreLocalUpdateForItem(int nItemId)
    {
        if (m_trackProcessingIds)
        {
            Integer processingId = (Integer)m_lastProcessingIds.get(new Integer(nItemId));
        
            if ((processingId != null) && (processingId.intValue() == m_nCurProcessingId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Every _item method calls this first, before checking that the item exists, so even a call
     * that ends in Z7_E_NOT_FOUND marks the item for the current pass.
     */
    void updateProcessingId(int nItemId)
    {
        if (m_trackProcessingIds)
        {
            // Keys and values are boxed Integers in a raw HashMap; the readers cast them back to
            // Integer.
            m_lastProcessingIds.put(new Integer(nItemId), new Integer(m_nCurProcessingId));
        }
    }
    
    /**
     * Compared with the Z7SyncCommon handler constants in resetAll and isServerMap.
     */
    protected short m_nHandlerType;
    protected Z7SyncServiceInfo m_serviceInfo;
    /**
     * Current pass number, advanced only by beginProcessingPass and only when tracking is on.
     */
    protected int m_nCurProcessingId;
    /**
     * When true, changes that qualify are queued as pending change items on the map item instead
     * of overwriting its fields.
     */
    protected boolean m_bDelayCommit;
    protected boolean m_trackProcessingIds;
    /**
     * Maps a sync item id to the pass id in which it was last touched; it holds only entries from
     * the current pass.
     */
    protected HashMap m_lastProcessingIds;
    protected int m_latestProcessPassIdWithError;    
    
    //internal member methods
    
    //    _itemAdded
    //
    //    Is used for local additions and remote additions.  If bChangeIsLocal
    //    is true, this addition was discovered or made locally.
    //
    //    If the item id is already mapped, this method only updates the existing
    //    mapped item's record with the values provided in the parameters.  If,
    //    on the other hand, the item is not yet mapped, it is added to the SyncMap.
    //
    //    Returns the result of the map data store add or update.
    
    
    protected Z7Result _itemAdded(boolean bChangeIsLocal, int nParentFolderId, int nItemId,
                              Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pChangeKey,
                              short nDataType, short nRemoteChangeCount, boolean bQueued)
    {
        updateProcessingId(nItemId);

        boolean itemAlreadyInMap = false;

        // getItem returns null on any lookup failure. Here that counts as not yet mapped and leads
        // to addMapItem.
        Z7SyncMapItem mapItem = this.getItem(nItemId);

        if (mapItem != null)
        {
            itemAlreadyInMap = true;
            // An item already flagged as added is still processed; the warning is the only
            // reaction.
            if (mapItem.isAdded())
            {
                m_logger.warn("Warning, calling _itemAdded for an item(" + nItemId + ") already in the sync map");  
            }
        }
        if (mapItem == null)
        {
            // A new base item starts with a null change key. On the delayed local path, the new
            // key is carried only by the pending change item.
            mapItem = new Z7SyncMapItem(nParentFolderId, nItemId, pNativeId,
                                                null, nDataType);
        }
        else if (bChangeIsLocal)
        {
            // A remote add of an existing item leaves the local count alone, and a brand-new item
            // keeps whatever count its constructor gives it.
            mapItem.incrementLocalChangeCount();
        }

        // A local add with delayed commits becomes a pending change item that carries the new key
        // and flag 1. itemAdded always passes bQueued false, so flag 32 is added on this path only
        // by other callers of this protected method.
        if ((bChangeIsLocal) && (m_bDelayCommit))
        {
            Z7SyncMapItem pChangeItem = new Z7SyncMapItem(nParentFolderId, nItemId, pNativeId,
                                                          pChangeKey, 
                                                          nDataType);
            pChangeItem.addStateFlags((short)1);

            if (bQueued)
            {
                pChangeItem.addStateFlags((short)32);
            }

            mapItem.addPendingChange(pChangeItem);
        }
        else
        {
            if (mapItem.hasPendingChanges() == true)
            {
                //  Pending changes still queued for this item could turn this add
                //  into a duplicate item.
                m_logger.warn("WARNING: Processing a sync map item add for something " +
                                "that shouldn't have had local pending changes but " + 
                                "did.  This could result in a duplicate item and " + 
                                "shouldn't ever really happen.");
            }

            // Direct path: the base item's fields are overwritten. For a local add
            // nRemoteChangeCount is 0, so the stored remote count is reset to 0.
            mapItem.setParentFolderId(nParentFolderId);
            mapItem.setNativeId(pNativeId);
            mapItem.setChangeKey(pChangeKey);
            mapItem.setRemoteChangeCount(nRemoteChangeCount);
            mapItem.addStateFlags((short)1);

            if (bQueued)
            {
                mapItem.addStateFlags((short)32);
            }
        }

        Z7Result  nResult =  Z7Result.Z7_OK;
        // Whether the item existed was decided before any change, so a new item is added, and an
        // existing one is updated whether or not it gained a pending change.
        if (itemAlreadyInMap == false)
        {
            nResult = m_serviceInfo.getMapDataStore().addMapItem(mapItem);
        }
        else
        {
            nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
        }

        return nResult;
    }

    //    _itemChanged
    //
    //    Assumes that an item with the nItemId provided already exists in the SyncMap.
    //    Increments the in-memory local change count for the map item if bChangeIsLocal
    //    is true and the update is not silent.
    //
    //    If !bChangeIsLocal, sets the remoteChangeCount value to the passed-in value.
    
    protected Z7Result _itemChanged(boolean bChangeIsLocal, int nUpdatedParentFolderId, int nItemId,
                            Z7SyncItemIdentifier pNativeId, Z7SyncItemChangeKey pLatestChangeKey,
                            boolean bForceUpdate,
                            boolean silentUpdate,
                           short nRemoteChangeCount)
    {
        Z7Result   nResult;
        
        updateProcessingId(nItemId);

        Z7SyncMapItem mapItem = this.getItem(nItemId);

        if (mapItem == null)
        {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        
        // This snapshot, taken before any modification, is compared at the end so that the store
        // write can be skipped when nothing changed.
        Z7SyncMapItem clonedMapItem = (Z7SyncMapItem)mapItem.clone();

        //    The item is only modified when its parent folder, change key or remote
        //    change count differ from the map, or when bForceUpdate is set.

        if ((nUpdatedParentFolderId != mapItem.getParentFolderId()) || (pLatestChangeKey == null) ||
             (pLatestChangeKey.equals(mapItem.getLatestChangeKey()) == false) ||
                (bChangeIsLocal == false && nRemoteChangeCount != mapItem.getRemoteChangeCount()) ||
                bForceUpdate == true)
        {
            // A null new key always counts as a change. The key is compared with
            // getLatestChangeKey, so a key equal to the newest queued one counts as unchanged.
            // Silent updates skip every count change, including the remote count. Example: a local
            // call with an unchanged parent, key K2 and stored latest key K1 raises the local
            // count, say from 3 to 4.
            if (silentUpdate == false)
            {
                if (bChangeIsLocal)
                {
                    mapItem.incrementLocalChangeCount();
                    if (m_logger.isDebugEnabled())
                    {
                        m_logger.debug("Change is local, new ChangeKey=" + pLatestChangeKey + ", " +
                                      "Latest change key in mapItem=" + mapItem.getLatestChangeKey() + " " +
                                      "new local change count=" + mapItem.getLocalChangeCount());
                        // Walks the base item and each pending item through m_nextPendingItem to
                        // log every change key. This string building runs only when debug logging
                        // is on.
                        String s = "";
                        Z7SyncMapItem curItem = mapItem;
                        while (curItem != null)
                        {
                            s += curItem.getChangeKey() + ",";
                            curItem = curItem.m_nextPendingItem;
                        }
                        if (s.length() > 0)
                        {
                            m_logger.debug("All change keys:" + s);
                        }
                    }
                }
                else
                {
                    // Remote changes take the sender's count instead of incrementing.
                    mapItem.setRemoteChangeCount(nRemoteChangeCount);
                }
            }

            // A change is queued when commits are delayed and it is either a local, non-silent
            // change or the item already has pending changes. Once anything is pending, remote and
            // silent changes are queued too.
            if (((bChangeIsLocal == true && silentUpdate == false) ||
                 (mapItem.hasPendingChanges() == true)) && (m_bDelayCommit == true))
            {
                // Where the caller passed null, the queued item takes the base item's native id or
                // change key.
                Z7SyncItemIdentifier pNativeIdToUse = (pNativeId == null) ? mapItem.getNativeId() : pNativeId;
                Z7SyncItemChangeKey pChangeKeyToUse = (pLatestChangeKey == null) ? mapItem.getChangeKey() : pLatestChangeKey;

                Z7SyncMapItem changeItem = new Z7SyncMapItem(nUpdatedParentFolderId, nItemId, pNativeIdToUse,
                                                                pChangeKeyToUse, mapItem.getDataType());
                changeItem.setLocalChangeCount(mapItem.getLocalChangeCount());
                changeItem.setRemoteChangeCount(mapItem.getRemoteChangeCount());
                // The pending item starts from the flags of the latest item in the chain plus flag
                // 2, so flags set by earlier queued changes carry forward.
                changeItem.addStateFlags((short)(mapItem.getLatestItem().getStateFlags() |
                                                        2));
                // For remote or forced changes, the new pending item loses flag 16, the flag that
                // _itemPruned adds.
                if (bChangeIsLocal == false || bForceUpdate == true)
                {
                    changeItem.clearStateFlags((short)16);
                }

                mapItem.addPendingChange(changeItem);
            }
            else
            {
                // Direct path: the parent folder is always overwritten, while a null native id or
                // key leaves the stored value in place.
                mapItem.setParentFolderId(nUpdatedParentFolderId);

                if (pNativeId != null)
                {
                    mapItem.setNativeId(pNativeId);
                }
                if (pLatestChangeKey != null)
                {
                    mapItem.setChangeKey(pLatestChangeKey);
                }
                mapItem.addStateFlags((short)2);

                // Same rule as on the queued path: remote or forced changes clear flag 16 on the
                // base item.
                if ((bChangeIsLocal == false) || (bForceUpdate == true))
                {
                    mapItem.clearStateFlags((short)16);
                }
            }
        }
        
        // Example: a non-forced local call that repeats the stored parent and key leaves the item
        // untouched, so nothing is written and Z7_OK is returned.
        if (mapItem.equals(clonedMapItem) == true)
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("skipping update for syncItem " + mapItem.getItemId());
            }
            nResult = Z7Result.Z7_OK;
        }
        //
        // If the data type is supposed to be readonly, only returns OK and lets sync engine treat update as update from client.
        //
        else if (m_serviceInfo.getMapDataStore().isContentReadOnly() && mapItem.areStateFlagsSet((short)1))
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("skipping update for syncItem because it is readonly and not confirmed yet.");
            }
            // The in-memory item keeps its modifications, but nothing is written to the store in
            // this case.
            nResult = Z7Result.Z7_OK;
        }
        else
        {
            nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
        }
        return nResult;
    }

    //    _itemDeleted
    //
    //    Assumes that an item with the nItemId provided already exists in the SyncMap.
    //    If commits are delayed and the change is local or pending changes exist, the
    //    delete is queued as a pending change; otherwise it is applied to the map item.
    
    protected Z7Result _itemDeleted(boolean bChangeIsLocal, int nItemId, short nRemoteChangeCount)
    {
        Z7Result nResult;

        updateProcessingId(nItemId);
        Z7SyncMapItem mapItem = this.getItem(nItemId);

        if (mapItem == null)
        {
            return Z7Result.Z7_E_NOT_FOUND;
        }

        nResult = Z7Result.Z7_OK;

        // Unlike _itemChanged, there is no check for an actual change: the counts move on every
        // call.
        if (bChangeIsLocal)
        {
            mapItem.incrementLocalChangeCount();
        }
        else
        {
            mapItem.setRemoteChangeCount(nRemoteChangeCount);
        }

        // Queued under the same rule as _itemChanged: commits are delayed and the delete is local
        // or pending changes already exist.
        if ((bChangeIsLocal == true || mapItem.hasPendingChanges() == true) && (m_bDelayCommit == true))
        {
            // The pending delete has a null change key and takes the base item's parent, native id
            // and data type. Its flags are the latest item's flags plus 4.
            Z7SyncMapItem changeItem = new Z7SyncMapItem(mapItem.getParentFolderId(), nItemId,
                                                            mapItem.getNativeId(), null,
                                                            mapItem.getDataType());
            changeItem.setLocalChangeCount(mapItem.getLocalChangeCount());
            changeItem.setRemoteChangeCount(mapItem.getRemoteChangeCount());
            changeItem.addStateFlags((short)(mapItem.getLatestItem().getStateFlags() |
                                                        4));
            mapItem.addPendingChange(changeItem);
        }
        else
        {
            // Direct path: the key is cleared, flag 4 is added and the item is written; a failed
            // write returns at once.
            mapItem.setChangeKey(null);

            mapItem.addStateFlags((short)4);

            nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
            if (Z7Result.Z7_FAILED(nResult))
            {
                return nResult;
            }
        }
        
        // Both paths end with this write. On the queued path it is the only one, and it saves the
        // updated counts and the new pending item.
        nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
        
        return nResult;
    }

    //    _itemPruned
    //
    //    Assumes that an item with the nItemId provided already exists in the SyncMap.
    //    Increments the local change count for local pruning and sets the remote change
    //    count for remote pruning.  Stores pruning value in the map item for later
    //    commitment to the data store.
    
    protected Z7Result _itemPruned(boolean bChangeIsLocal, int nItemId, short nRemoteChangeCount, boolean applyImmediately)
    {
        Z7Result nResult;

        updateProcessingId(nItemId);

        Z7SyncMapItem mapItem = this.getItem(nItemId);

        if (mapItem == null)
        {
            return Z7Result.Z7_E_NOT_FOUND;
        }

        // Local prunes raise the local count, while remote prunes take the sender's count; neither
        // case checks whether anything changed.
        if (bChangeIsLocal)
        {
            mapItem.incrementLocalChangeCount();
        }
        else
        {
            mapItem.setRemoteChangeCount(nRemoteChangeCount);
        }

        // && binds tighter than ||, so this reads: commits are delayed and either it is a local
        // prune without applyImmediately or pending changes exist. Example: a local prune with
        // applyImmediately true and no pending changes takes the direct path even with delayed
        // commits.
        if ((bChangeIsLocal == true && applyImmediately == false || mapItem.hasPendingChanges() == true) && (m_bDelayCommit == true))
        {
            Z7SyncMapItem changeItem = new Z7SyncMapItem(mapItem.getParentFolderId(), nItemId,
                                                            mapItem.getNativeId(), null,
                                                            mapItem.getDataType());

            changeItem.setLocalChangeCount(mapItem.getLocalChangeCount());
            changeItem.setRemoteChangeCount(mapItem.getRemoteChangeCount());
            // The pending prune takes the latest item's flags plus 0x10 (16), the same flag the
            // direct path adds.
            changeItem.addStateFlags((short)(mapItem.getLatestItem().getStateFlags() |
                                                        0x10));
            // Flag 32, which a queued add sets, is removed from the pruned state on both paths.
            changeItem.clearStateFlags((short)32);

            mapItem.addPendingChange(changeItem);
        }
        else
        {
            // Direct path: the change key is cleared, flag 16 is added and flag 32 is dropped on
            // the base item.
            mapItem.setChangeKey(null);

            mapItem.addStateFlags((short)16);
            mapItem.clearStateFlags((short)32);
        }
        
        // A single write on both paths saves the counts and either the new state or the new
        // pending item.
        nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
        
        return nResult;
    }

    //    _itemMoved
    //
    //    Assumes that an item with the nItemId provided already exists in the SyncMap.
    //    Increments the local change count for local moves and sets the remote change
    //    count for remote moves.  Stores moving value in the map item for later
    //    commitment to the data store.
    
    protected Z7Result _itemMoved(boolean bChangeIsLocal, int nItemId, short nRemoteChangeCount,
                          boolean applyImmediately)
    {
        Z7Result nResult;

        updateProcessingId(nItemId);
        Z7SyncMapItem mapItem = this.getItem(nItemId);

        if (mapItem == null)
        {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        
        // Within this class only itemMoved calls this method, always with bChangeIsLocal true, so
        // the remote branch is reached only through other callers.
        if (bChangeIsLocal)
        {
            mapItem.incrementLocalChangeCount();
        }
        else
        {
            mapItem.setRemoteChangeCount(nRemoteChangeCount);
        }

        // Same queueing rule as _itemPruned. The moved state uses flag 2, the same flag
        // _itemChanged adds, and the parent folder id is not changed here.
        if ((((bChangeIsLocal == true) && (applyImmediately == false)) || (mapItem.hasPendingChanges() == true)) && (m_bDelayCommit == true))
        {
            Z7SyncMapItem changeItem = new Z7SyncMapItem(mapItem.getParentFolderId(), nItemId,
                                                            mapItem.getNativeId(), null,
                                                            mapItem.getDataType());
            changeItem.setLocalChangeCount(mapItem.getLocalChangeCount());
            changeItem.setRemoteChangeCount(mapItem.getRemoteChangeCount());
            changeItem.addStateFlags((short)(mapItem.getLatestItem().getStateFlags() |
                                                        2));
            changeItem.clearStateFlags((short)32);

            mapItem.addPendingChange(changeItem);
        }
        else
        {
            // Direct path: the change key is cleared, flag 2 is added as for a change, and flag 32
            // is dropped.
            mapItem.setChangeKey(null);

            mapItem.addStateFlags((short)2);
            mapItem.clearStateFlags((short)32);
        }

        // One write on both paths, as in _itemPruned.
        nResult = m_serviceInfo.getMapDataStore().updateMapItem(mapItem);
        
        return nResult;
    }
}
