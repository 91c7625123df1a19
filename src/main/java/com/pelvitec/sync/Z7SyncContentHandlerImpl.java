package com.pelvitec.sync;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Z7SyncContentHandlerImpl implements the Z7SyncContentHandler interface.  It implements the common
 * sync functionality and hands outgoing packages to the transport for data transmission.
 *
 */
public class Z7SyncContentHandlerImpl implements Z7SyncContentHandler, Z7TransportDeliveryObserver 
{   
  /**
   * Most methods are synchronized on this instance, and the lock is reentrant, which the nested
   * calls between these methods rely on. Every transaction log call here uses log index 0.
   */
  private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncContentHandlerImpl");
      
  /** Implementation content handler type of Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT or Z7SyncCommon.Z7_SYNC_HANDLER_SERVER  */   
  protected int m_handlerType;  
  
  /** Reference to the TxMapStore used by the instance (passed in to constructor) */  
  private Z7TransactionalStore m_txMapStore;
  
  /** Reference to the DataStore used by the instance (passed in to constructor) */  
  private Z7SyncDataStore m_dataStore;    
  
  /** Reference to the Z7SyncServiceInfo instance (passed in to constructor) */
  protected Z7SyncServiceInfo m_serviceInfo;
              
  /** Reference to the Z7SyncTxLog instance (passed in to constructor) */
  private Z7SyncTxLog m_txLog;
  
  /** Reference to the current package being constructed - Set to null when not in use. */  
  private Z7SyncPackage m_curSyncPackage;
  
  /** Indication that a batch of changes is already in progress (e.g. across a transaction). */
  private boolean m_changeBatchInProgress;
  
  /** When a batch of changes is in progress, tracks which folder it's for.  It is null
   * when dealing with the root folders and non-null when dealing with actual folders 
   */
  private Z7SyncFolderIdentifier m_curBatchFolderIdentifier;
  
  /** Estimated item count for the current transaction. */
  private int m_curBatchCountEst;
  
  /** Cached current estimated change size of the batch currently being processed. */
  private int m_curChangeBatchSizeEst;
  
  /** Used internally to track a running transaction count.  If nonzero then full
   *  packages are not sent out and data is accumulated into existing packages
   */
  protected int m_transactionPendingCount;
  
  /** In the case of a pending transaction, this is used to track the
   * highest priority operation that should be sent over the network.
   * In the case of no pending transactions, this will just reflect the current operation
   * that should be sent over the network
   */
  protected int m_highestPriorityTransactionOp;

  /** Set when data is sent to remote endpoint within a transaction.  Prevents
   *  sending an empty package.
   */
  private boolean m_dataToSendInTransaction;
  
  /** Set when data is sent to remote endpoint within a transaction or outside one.  Prevents
   *  unnecessary package sends, set until the current transaction is completed.
   */
  private boolean m_dataToSendOrAlreadySentInTransaction;
  
  /** Flag set to true if the implementation requires keeping data around in the case
   *  of a delivery error and resending it when requested, false if it requires removing
   *  data to move past a delivery error.
   */
  private boolean m_keepData;
  
  /** Indicates that the end of items should be signalled to the remote endpoint
   * even if no items are included in the package.
   */
  private boolean m_alwaysSendEndOfItems;
  
  /** Ignores local update notifications when already processed locally. This is to handle
   * update notifications bubbling up to this layer that had originated in this layer to
   * the storage layer triggering a duplicate notice.   
   */
  private boolean m_ignoreLocalUpdatesIfAlreadyProcessed;  
  
  /** Source packages currently pending delivery, keyed by their delivery token.
   * Used to keep source items for acks.
   */  
  private Map m_pendingPackages;
  
  /** Stores the set of SyncEventObservers that have been registered.  Used to
   * observe receiving sync packages.
   */
  private HashSet m_syncEventObservers;
  
  /** Handles temporary delivery failures -- a map of item id -> error count*/
  private HashMap m_temporaryErrorCount;
  
  /**  Reference to the Z7SyncMap instance **/
  protected Z7SyncMap m_syncMap;

  
  /** Returns if a local update is already in progress or pending
   */
  public boolean hasOrSentData()
  {
    // This flag is set only when a change lands in an open package during a transaction. It is
    // cleared only by the send at the outermost endSyncTransaction.
    return m_dataToSendOrAlreadySentInTransaction;
  }
   
  /** Public constructor for a Z7 Sync content handler implementation.  
   *
   * @param handlerType Handler type (client or server).
   * @param txMapStore Transactional store to use for tracking items.
   * @param dataStore Data store interface instance.
   * @param serviceInfo Service/sync configuration information.
   * @param txLog Transaction log instance used for tracking outgoing updates.
   * @param keepData True to keep data required for resending purposes, false to discard
   * data once a failure is received.
   */
  public Z7SyncContentHandlerImpl(short handlerType, 
      Z7TransactionalStore txMapStore,
      Z7SyncDataStore dataStore,
      Z7SyncServiceInfo serviceInfo,     
      Z7SyncTxLog txLog,
      boolean keepData)
  {   
    // Save parameters
    m_handlerType = handlerType;
    m_txMapStore = txMapStore;
    m_dataStore = dataStore;
    m_serviceInfo = serviceInfo;    
    m_txLog = txLog;
    // With m_keepData false, a failed change is dropped and the whole transaction log is cleared
    // after each processed package. With it true, failed type 2 changes are kept for a resend.
    m_keepData = keepData;
    
    // Perform internal initialization
    m_curSyncPackage = null;
    m_changeBatchInProgress = false;
    m_curBatchFolderIdentifier = null;
    m_curBatchCountEst = 0;
    m_transactionPendingCount = 0;
    m_highestPriorityTransactionOp = 0;
    m_dataToSendInTransaction = false;
    m_dataToSendOrAlreadySentInTransaction = false;
    m_alwaysSendEndOfItems = false;
    m_pendingPackages = new HashMap();
    m_syncEventObservers = new HashSet();
    m_temporaryErrorCount = new HashMap();
  
    // Create the appropriate SyncMap instance
    m_syncMap = m_serviceInfo.createSyncMap();
    
    // A true return means entries were still marked as in delivery from the previous run. Only a
    // warning is written; no send is scheduled here.
    if (m_txLog.resetPendingSends((short)0))
      m_logger.warn("Recovering items that were in delivery during last shutdown");       
  }
   
  /**
   * Convenience function that can be called when ending a processReceivedItemChange() call.
   * Checks if there is anything in the specified list and if so makes sendSyncItemResults()
   * calls until it's done.
   */
  public synchronized Z7Result sendAllSyncItemResultsIfNeeded(Object token, 
      int callType,
      List[] itemResultList)
  {    
    // Results are sent only for call type 2. sendSyncItemResults always returns false, so the loop
    // body never repeats.
    if ((callType == 2) &&
        (itemResultList[0] != null))
    {
      // Keep sending changes as needed
      while (sendSyncItemResults(token, itemResultList))
      {                
      }        
      
      // The list is cleared so a repeated call for the same batch sends nothing.
      itemResultList[0] = null;
    }       
    
    return Z7Result.Z7_OK;
  }
  
  
  /**
   * addSyncEventObserver adds an observer to the list of observers.  These
   * will be notified if things happen such as a sync package received.
   * 
   * @param eventObserver Observer to be added
   * 
   * @return Z7Result Result of operation
   */
  public synchronized Z7Result addSyncEventObserver(Z7SyncEventObserver eventObserver)
  { 
    // Adding an observer that is already registered fails, and it is still notified only once.
    return m_syncEventObservers.add(eventObserver) ? 
        Z7Result.Z7_OK : Z7Result.Z7_E_UTILITY_ERROR;
  }
  
  
  /**
   * removeSyncEventObserver removes an observer from the list of observers.
   * 
   * @param eventObserver Observer to remove
   * 
   * @return Z7Result Result of operation
   */
  public synchronized Z7Result removeSyncEventObserver(Z7SyncEventObserver eventObserver)
  {
    // Removing an observer that is not registered fails.
    return m_syncEventObservers.remove(eventObserver) ? 
        Z7Result.Z7_OK : Z7Result.Z7_E_UTILITY_ERROR;
  }
  
  /**
   * processData is when complete results reassembled from data packets
   * are passed to the SyncContentHandler.  This function is responsible
   * for generating any results.
   */
  public synchronized Z7Result processData(Object token, 
      InputStream contentStream, 
      int callType)
  {   
    // available() only counts bytes readable without blocking. An IOException here only affects
    // the trace and is swallowed.
    if (m_logger.isTraceEnabled())
    {
      try
      {
        m_logger.trace(contentStream.available() + " bytes data received");
      }
      catch (IOException e)
      {
        // Ignore
      }
    }
    
    Z7Result result;
    // The service may map the incoming call type. The mapped value decides both the package and
    // whether results are sent back.
    int enabledCallType = m_serviceInfo.getEnabledCallType(callType);
        
    // Create a sync package...
    Z7SyncPackage syncPackage = new Z7SyncPackage(this,
        (short)0,
        enabledCallType,
        m_syncMap.getDataStoreChangeCount());
    if (syncPackage == null)
    {
      result = Z7Result.Z7_E_OUT_OF_MEMORY;
    }
    else
    {
      // The token is kept on the package so replies built while processing can carry it.
      syncPackage.setToken(token);
      
      // Process incoming data
      result = syncPackage.deserialize(contentStream);
      if (Z7Result.Z7_SUCCEEDED(result))
      {              
        Z7Result[] itemResult = {Z7Result.Z7_OK};
        List[] itemResultList = new ArrayList[1];
        Z7SyncItemResult[] skipProcessWithResult = {null};
        // Every item is processed even after a failure. The returned result is the last failing
        // item result, or the deserialize result when nothing failed.
        while (syncPackage.processReceivedData(this, itemResult, itemResultList, skipProcessWithResult))
        {    
          if (Z7Result.Z7_FAILED(itemResult[0]))
            result = itemResult[0];
        }
        
        // Results collected for all items go back after processing, and only for call type 2. The
        // return value is not used.
        sendAllSyncItemResultsIfNeeded(token, enabledCallType, itemResultList);        
      }
    }
    
    return result;
  }       
  
  /**
   * processReceivedItem dispatches a received item to the request, response
   * or change handling depending on its update type.
   */
  public synchronized Z7SyncItemResult processReceivedItem(Object token, Z7SyncItem item)
  {
    Z7SyncItemResult result = null;
    
    // The data store can refuse an item before dispatch. The refusal becomes the item result, and
    // the sync map is not touched.
    Z7Result nResult = m_dataStore.prepareForProcessingReceivedItem(item);
    if (Z7Result.Z7_FAILED(nResult))
    {
      result = new Z7SyncItemResult(nResult);
    }
    else
    {
      // Deal with calling specific sub-functions for other types of 
      // call types like requests and responses
      switch (item.getUpdateType())
      {
        // Update type 4 is a request and 5 a response. Every other type, including unknown ones,
        // goes to change processing.
        case 4:
          result = processReceivedItemRequest(token, item);
          break;
    
        case 5:
          result = processReceivedItemResponse(token, item);
          break;          
          
        default:
          result = processReceivedItemChange(token, item);
          break;
      }
    }
    
    return result;
  }
  
  /**
   * processReceivedItemForPassthrough is called if a native ID is specified in a received item
   * that is not known in the sync map.  This allows arbitrary, non-persisted topics to be
   * managed through the sync framework.
   */
  public synchronized Z7SyncItemResult processReceivedItemForPassthrough(Object token,
      Z7SyncItem item)
  {
    Z7Result nResult = Z7Result.Z7_OK;
    
    m_logger.trace("Z7SyncContentHandler processReceivedItemForPassthrough called with native ID " + item.getSourceNativeId());
    
    Z7SyncItem curItem = item;
    Z7SyncFolderIdentifier[] updatedFolderIdentifierRaw = new Z7SyncFolderIdentifier[1];
    // The parent folder is resolved first, so any passthrough change fails when that folder is
    // unknown.
    nResult = m_syncMap.getNativeFolderIdFromSyncFolderId (curItem.getParentFolderId(),
        updatedFolderIdentifierRaw);
    if (Z7Result.Z7_FAILED(nResult))
    {
      m_logger.warn("[itm=" + curItem.getSourceNativeId() + "], failed to get native updated folder id from updated sync folder id, result: " + nResult);
      return new Z7SyncItemResult(nResult);
    }

    Z7SyncFolderIdentifier updatedFolderIdentifier = updatedFolderIdentifierRaw[0];

    // For an add, only a warning is written. The method then returns the result of the folder
    // lookup.
    if (curItem.getUpdateType() == 1)
    {
      // Adds can't be handled generically through the passthrough path
      m_logger.warn("Unable to handle sync ADD via native ID passthrough:" + curItem.getSourceNativeId());
    }
    else if (curItem.getUpdateType() == 2)
    {
      Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
      Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
      Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];

      // Data type 1 is handled as a folder throughout this class, with its data wrapped in
      // Z7Folder.
      if (curItem.getDataType() == 1)
      {
        nResult = m_dataStore.updateFolder (
            curItem.getSourceNativeId(),
            new Z7Folder(curItem.getItemData()),
            updatedFolderIdentifierRaw,
            newFolderIdRaw,
            newKeyRaw);
        if (Z7Result.Z7_FAILED(nResult))
        {
          m_logger.warn("[itm=" + curItem.getSourceNativeId() + "], updateFolder call failed, result: " + nResult);
          return new Z7SyncItemResult(nResult);          
        }
        newIdRaw[0] = newFolderIdRaw[0];
      }
      else
      {
        nResult = m_dataStore.updateItem (updatedFolderIdentifier,
            curItem.getSourceNativeId(), 
            curItem.getItemData(),
            newIdRaw,
            newKeyRaw);
        if (Z7Result.Z7_FAILED(nResult))
        {
          m_logger.warn("[itm=" + curItem.getId() + "], updateItem call failed, result: " + nResult);
          return new Z7SyncItemResult(nResult);
        }
      }
    }
    else if ((curItem.getUpdateType() == 3) ||
        (curItem.getUpdateType() == 9))
    {
      if (curItem.getDataType() == 1)
      {
        if (curItem.getUpdateType() == 9)
        {
          m_logger.warn("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
        }
        // The folder's own map entry, if any, is found by native id. Its contents are marked
        // deleted through itemDeleted before the native folder is removed.
        Z7SyncMapItem[] folderItem = new Z7SyncMapItem[1];
        this.getServiceInfo().getMapDataStore().getMapItem(curItem.getSourceNativeId(), folderItem);
        if (folderItem[0] != null)
        {
          this.markContentsDeleted(folderItem[0].getItemId(), true);
        }
        
        nResult = m_dataStore.deleteFolder (curItem.getSourceNativeId());
        if (Z7Result.Z7_FAILED(nResult))
        {
          m_logger.warn("[itm=" + curItem.getSourceNativeId() + "], deleteFolder failed, result: " + nResult);
          return new Z7SyncItemResult(nResult);
        }
      }
      else
      {
        // Items go to trash unless the change is a hard delete (9).
        boolean moveToTrash = true;
        if (curItem.getUpdateType() == 9)
        {
          m_logger.debug("Update type is Z7_SYNC_OP_DELETE_HARD");
          moveToTrash = false;
        }
        
        nResult = m_dataStore.deleteItem(updatedFolderIdentifier,
            curItem.getSourceNativeId(),
            moveToTrash);
        if (Z7Result.Z7_FAILED(nResult))
        {
          if (m_logger.isInfoEnabled())
          {
            m_logger.info("[itm=" + curItem.getSourceNativeId() + "], deleteItem failed, result: " + nResult);
          }
          return new Z7SyncItemResult(nResult);
        }                
      }
    }
    else
    {
      m_logger.warn("Unknown sync update type for passthrough processing:" + curItem.getUpdateType());
    }
    
    return new Z7SyncItemResult(nResult);      
  }
  
  /**
  * processReceivedItemRequest is called for the case of an item request call type.
  * It retrieves the requested item data and sends it back in a response package.
  */
  public synchronized Z7SyncItemResult processReceivedItemRequest (Object token,
      Z7SyncItem queryItem)
  {
    Z7Result nResult = Z7Result.Z7_OK;
    
    Z7SyncMapItem mapItem = null;
    
    // The sync id is preferred, and the native id is used only when no sync id is present. With
    // neither, or with an unmapped item, OK is returned and nothing is sent.
    if (queryItem.hasId())
    {
      mapItem = m_syncMap.getItem(queryItem.getId());
    }
    else if (queryItem.hasSourceNativeId())
    {
      mapItem = m_syncMap.getItem(queryItem.getSourceNativeId());
    }
        
    if (mapItem != null)
    {
      // A mapped item without a native id was dissociated locally and has no data to return.
      if (mapItem.getNativeId() == null)
      {
        return new Z7SyncItemResult(Z7Result.Z7_E_NOT_FOUND);
      }
      
      Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
      nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(queryItem.getParentFolderId(), rawCurFolderId);
      if (Z7Result.Z7_FAILED(nResult))
      {
        return new Z7SyncItemResult(nResult);
      }
      Z7SyncFolderIdentifier curFolderId = rawCurFolderId[0];
          
      Z7SyncItemData[] retrievedItemData = new Z7SyncItemData[1];
      // The query item's data is the template of what to fetch, as built by getRemoteItemData.
      nResult = m_dataStore.getItem (curFolderId, mapItem.getNativeId(), retrievedItemData, queryItem.getItemData());
      if (Z7Result.Z7_FAILED(nResult))
      {      
        return new Z7SyncItemResult(nResult);
      }
      
      // The response carries the map entry's current local and remote change counts.
      Z7SyncItem resultItem = new Z7SyncItem(queryItem.getParentFolderId(),
          mapItem.getItemId(),
          mapItem.getLocalChangeCount(),
          mapItem.getRemoteChangeCount(),
          mapItem.getDataType());
      resultItem.setUpdateType(5);
      resultItem.setItemData(retrievedItemData[0]);
      
      // Force any outgoing partial package to go out
      nResult = sendAllCurPackageData(6, 7);
      // Flags 6 (2|4) have forced out any open package of another type. An open type 7 package is
      // kept and this response joins it; flag 2 alone then sends it.
      if (Z7Result.Z7_FAILED(nResult))
      {      
        return new Z7SyncItemResult(nResult);
      }      
      
      // Create a sync package...
      if (m_curSyncPackage == null)
      {                
        // Call type 3 makes sendCurPackage use sendResponse with this token.
        m_curSyncPackage = new Z7SyncPackage(this, (short)7, 
            3,
            m_syncMap.getDataStoreChangeCount());
        if (m_curSyncPackage == null)
        {
          return new Z7SyncItemResult(Z7Result.Z7_E_OUT_OF_MEMORY);                
        }
        m_curSyncPackage.setToken(token);
      }
      
      // Add item to our package
      m_curSyncPackage.addItem(resultItem);
      nResult = sendAllCurPackageData(2);
    }      
      
    return new Z7SyncItemResult(nResult);            
  }
  
  /**
   * processReceivedItemResponse handles data received in response to a request item
   * sent by getRemoteItemData().
   */
  public synchronized Z7SyncItemResult processReceivedItemResponse (Object token,
      Z7SyncItem queryItem)
  {
    Z7Result result = Z7Result.Z7_OK;
    
    // Responses are matched by sync id only. An unknown id is a plain failure, and a dissociated
    // item gives NOT_FOUND.
    Z7SyncMapItem mapItem = m_syncMap.getItem(queryItem.getId());
    
    if (mapItem == null)
    {
      return new Z7SyncItemResult(Z7Result.Z7_E_FAIL);
    }
    else if (mapItem.getNativeId() == null)
    {
      return new Z7SyncItemResult(Z7Result.Z7_E_NOT_FOUND);
    }
    
    Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
    result = m_syncMap.getNativeFolderIdFromSyncFolderId(queryItem.getParentFolderId(), rawCurFolderId);
    if (Z7Result.Z7_FAILED(result))
    {
      return new Z7SyncItemResult(result);
    }
    Z7SyncFolderIdentifier curFolderIdentifier = rawCurFolderId[0];
    
    Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
    Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
    
    result = m_dataStore.processReceivedItemResponse(curFolderIdentifier, mapItem.getNativeId(), queryItem.getItemData(), newIdRaw, newKeyRaw);
    if (Z7Result.Z7_FAILED(result))
    {
      return new Z7SyncItemResult(result);
    }
    
    Z7SyncItemIdentifier newId = newIdRaw[0];
    Z7SyncItemChangeKey newKey = newKeyRaw[0];
    
    // The map records the response's local change count as the remote count. A failure here is
    // logged and also becomes the item result.
    result = m_syncMap.itemRemotelyChanged(queryItem.getParentFolderId(), queryItem.getId(), newId, newKey, queryItem.getLocalChangeCount());
    if (Z7Result.Z7_FAILED(result))
    {
      m_logger.warn("itemRemotelyChanged failed in processReceivedItemResponse, result: " + result);
    }
    
    return new Z7SyncItemResult(result);       
  }
  
  /**
   * processReceivedConflict is called by processReceivedItemChangeForExistingItem() if
   * it is determined that a conflict exists.  A client reports the conflict back so that
   * the server resolves it first.  A server resolves the conflict and resends its own
   * state of the item.
   */
  public synchronized Z7SyncItemResult processReceivedConflict(Z7SyncItem curItem,
      Z7SyncMapItem mapItem,
      boolean[] bConflictResolved,
      boolean[] bSendUpdateForConflict)
  {
    Z7SyncItemResult conflictResult;
    
    // Both outputs start false, so every path leaves a defined answer.
    bConflictResolved[0] = false;
    bSendUpdateForConflict[0] = false;
    
    if (mapItem.isRemoved() ||
        (curItem.getUpdateType() == 3) ||
        (curItem.getUpdateType() == 6))
    {
      if (mapItem.isRemoved())
      {
        m_logger.info("Received conflict for item that was locally removed, ignoring change.");
      }
      else if ((curItem.getUpdateType() == 3) ||
          (curItem.getUpdateType() == 6))
      {
        m_logger.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
      }
      // Taking the map's local count as the item's remote count makes the change count as based on
      // our latest state, so it is applied.
      curItem.setRemoteChangeCount(mapItem.getLocalChangeCount());
      bConflictResolved[0] = true;
      conflictResult = new Z7SyncItemResult(Z7Result.Z7_OK);
    }
    else
    {
      // Check the handler type
      if (m_handlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT)
      {
        // Report the conflict so that the server resolves it first
        m_logger.info("[itm=" + curItem.getId() + 
            " rc=" + curItem.getLocalChangeCount() +
            " lrc=" + mapItem.getRemoteChangeCount() +
            " rlc=" + curItem.getRemoteChangeCount() +
            " lc=" + mapItem.getLocalChangeCount() + 
            "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
        // The reply swaps perspective: its local count is our lc and its remote count is the
        // incoming rc. For example, rc=5 and lc=4 give an item with local 4 and remote 5. The
        // other side compares that local count with its own lrc.
        Z7SyncItem conflictResultItem = new Z7SyncItem(curItem.getParentFolderId(), curItem.getId(), 
            mapItem.getLocalChangeCount(), curItem.getLocalChangeCount(), curItem.getDataType());
        conflictResult = new Z7SyncItemResult(Z7Result.Z7_E_SYNC_CONFLICT_DETECTED, conflictResultItem);
      }
      // It's a server, let the change be processed and then resend the
      // current local state of the item to the remote endpoint
      else
      {
        // A server applies the remote change and then re-announces its own copy, so both sides end
        // with the server's state.
        bConflictResolved[0] = true;
        bSendUpdateForConflict[0] = true;
        conflictResult = new Z7SyncItemResult(Z7Result.Z7_OK);
      }
    }
    
    return conflictResult;
  }
  
  /**
   * processReceivedChangeForExistingItem() is called by processReceivedItemChange()
   * if the incoming item is found in the local (client or server) app container synchronization map.
   */
  public synchronized Z7SyncItemResult processReceivedItemChangeForExistingItem(Object token, 
      Z7SyncItem item, 
      Z7SyncMapItem mapItem)
  {     
    Z7Result nResult = Z7Result.Z7_OK;
    Z7SyncItem curItem;
    
    // In the log lines of this method, rc is the incoming item's local change count, lrc our
    // recorded remote count, rlc the incoming item's remote count and lc our local count.
    if (m_logger.isTraceEnabled())
    {
      m_logger.trace("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " + 
          item.getId());
    }      
    
    curItem = item;
    
    // Check our condition flags to see if this is a duplicate or conflict
    if ((curItem.getLocalChangeCount() <= mapItem.getRemoteChangeCount()) &&
        (mapItem.getStateFlags() != 0))
    {
      // This branch is reached when rc is not above lrc and the entry has state flags. With lrc=7,
      // an incoming rc of 7 or 6 is stale. A removed entry answers CONSUMED. Otherwise the answer
      // is OLD_UPDATE, which processReceivedItemResults turns into OK on the sending side.
      m_logger.info("[itm=" + curItem.getId() + 
          " rc=" + curItem.getLocalChangeCount() +
          " lrc=" + mapItem.getRemoteChangeCount() +
          " rlc=" + curItem.getRemoteChangeCount() +
          " lc=" + mapItem.getLocalChangeCount() + 
          "], rc <= lrc, received obsolete update, ignoring");
      // Remove this item from our pending list            
      return new Z7SyncItemResult(mapItem.isRemoved() ? 
          Z7Result.Z7_S_CONSUMED : Z7Result.Z7_E_SYNC_OLD_UDPATE);            
    }
    else 
    {           
      if (mapItem.getNativeId() == null)
      {
        if (m_logger.isDebugEnabled())
        {
          m_logger.debug("[itm=" + curItem.getId() + 
              " rc=" + curItem.getLocalChangeCount() +
              " lrc=" + mapItem.getRemoteChangeCount() +
              " rlc=" + curItem.getRemoteChangeCount() +
              " lc=" + mapItem.getLocalChangeCount() + "], was dissociated locally, informing remote server");
        }
        return new Z7SyncItemResult(Z7Result.Z7_S_CONSUMED);
      }
            
      boolean[] bConflictResolved = new boolean[1];
      bConflictResolved[0] = false;
      boolean[] bSendUpdateForConflict = new boolean[1];
      bSendUpdateForConflict[0] = false;
      
      // Get the native folder currently holding the item
      Z7SyncFolderIdentifier[] rawCurFolderId = new Z7SyncFolderIdentifier[1];
      // The current native folder comes from the map entry's parent, where the item lives now. The
      // incoming item's parent is resolved separately below and is the destination when the remote
      // moved the item.
      nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(mapItem.getParentFolderId(), rawCurFolderId);
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("[itm=" + curItem.getId() + 
            " rc=" + curItem.getLocalChangeCount() +
            " lrc=" + mapItem.getRemoteChangeCount() +
            " rlc=" + curItem.getRemoteChangeCount() +
            " lc=" + mapItem.getLocalChangeCount() + 
            "], failed to get native folder id from sync folder id, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }          

      Z7SyncFolderIdentifier curFolderIdentifier = rawCurFolderId[0];
      
      boolean bItemIsUpToDate = m_dataStore.isItemUpToDateForChange(curFolderIdentifier,
          mapItem.getNativeId(),
          mapItem.getChangeKey(), 
          curItem);
      // There is no conflict when the remote has seen our latest local change (rlc >= lc) and the
      // stored change key still matches the native item. An rlc above lc, e.g. rlc=5 with lc=4,
      // means the remote claims a local change we never made. Such a change is refused unless the
      // entry is removed.
      if ((curItem.getRemoteChangeCount() >= mapItem.getLocalChangeCount()) && bItemIsUpToDate)
      {
        if (curItem.getRemoteChangeCount() > mapItem.getLocalChangeCount())
        {
          // The remote endpoint claims a newer local state than we have
          m_logger.warn("[itm=" + curItem.getId() + 
              " rc=" + curItem.getLocalChangeCount() +
              " lrc=" + mapItem.getRemoteChangeCount() +
              " rlc=" + curItem.getRemoteChangeCount() +
              " lc=" + mapItem.getLocalChangeCount() + 
              "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
          return new Z7SyncItemResult(mapItem.isRemoved() ? 
              Z7Result.Z7_S_CONSUMED : Z7Result.Z7_E_SYNC_INVALID_UPDATE);          
        }
      }
      else if (curItem.getItemData() != null)
      {
        // The local item changed since the remote endpoint last saw it, so this is a conflict
        Z7SyncItemResult conflictResult = processReceivedConflict(curItem, mapItem, bConflictResolved, bSendUpdateForConflict);
        // Only a change carrying item data reaches conflict handling; one without data is applied
        // as is. A failed result is the client-side conflict report and ends processing. Success
        // may have set the flags that are used after the change is applied.
        if (Z7Result.Z7_FAILED(conflictResult.getResult()))
        {
          return conflictResult;
        }
      }
      
      Z7SyncFolderIdentifier[] updatedFolderIdentifierRaw = new Z7SyncFolderIdentifier[1];
      // This is the destination folder from the incoming item. It is passed to updateFolder and
      // updateItem as the target, so a moved item ends up there.
      nResult = m_syncMap.getNativeFolderIdFromSyncFolderId (curItem.getParentFolderId(),
          updatedFolderIdentifierRaw);
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("[itm=" + curItem.getId() + 
            " rc=" + curItem.getLocalChangeCount() +
            " lrc=" + mapItem.getRemoteChangeCount() +
            " rlc=" + curItem.getRemoteChangeCount() +
            " lc=" + mapItem.getLocalChangeCount() + 
            "], failed to get native updated folder id from updated sync folder id, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }

      Z7SyncFolderIdentifier updatedFolderIdentifier = updatedFolderIdentifierRaw[0]; 
      
      Z7SyncFolderIdentifier finalFolderIdentifier;
      // The current folder is preferred when known. This value is only used to re-read and
      // re-announce the item after a server-side conflict.
      if (curFolderIdentifier != null)
      {
        finalFolderIdentifier = curFolderIdentifier;
      }
      else
      {
        finalFolderIdentifier = updatedFolderIdentifier;
      }
      
      if ((curItem.getUpdateType() == 1) ||
          (curItem.getUpdateType() == 2)) 
      {
        if (mapItem.isRemoved())
        {
          m_logger.info("[itm=" + curItem.getId() + 
              " rc=" + curItem.getLocalChangeCount() +
              " lrc=" + mapItem.getRemoteChangeCount() +
              " rlc=" + curItem.getRemoteChangeCount() +
              " lc=" + mapItem.getLocalChangeCount() + 
              "], received update or add for item that has already been removed, ignoring");
          nResult = Z7Result.Z7_S_CONSUMED;
        }
        else
        {
          // We just expect to update an existing item
          Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
          Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
          Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
          if (mapItem.getNativeId().getDataType() == 1)
          {
            nResult = m_dataStore.updateFolder (
                (Z7SyncFolderIdentifier)mapItem.getNativeId(),
                new Z7Folder(curItem.getItemData()),
                updatedFolderIdentifierRaw,
                newFolderIdRaw,
                newKeyRaw);
            if (Z7Result.Z7_FAILED(nResult))
            {
              m_logger.warn("[itm=" + curItem.getId() + 
                  " rc=" + curItem.getLocalChangeCount() +
                  " lrc=" + mapItem.getRemoteChangeCount() +
                  " rlc=" + curItem.getRemoteChangeCount() +
                  " lc=" + mapItem.getLocalChangeCount() + 
                  "], updateFolder call failed, result: " + nResult);
              return new Z7SyncItemResult(nResult);          
            }
            newIdRaw[0] = newFolderIdRaw[0];
          }
          else
          {
            nResult = m_dataStore.updateItem (curFolderIdentifier,
                mapItem.getNativeId(), 
                curItem.getItemData(),
                updatedFolderIdentifier,
                newIdRaw,
                newKeyRaw);
            if (Z7Result.Z7_FAILED(nResult))
            {
              m_logger.warn("[itm=" + curItem.getId() + 
                  " rc=" + curItem.getLocalChangeCount() +
                  " lrc=" + mapItem.getRemoteChangeCount() +
                  " rlc=" + curItem.getRemoteChangeCount() +
                  " lc=" + mapItem.getLocalChangeCount() + 
                  "], updateItem call failed, result: " + nResult);
              return new Z7SyncItemResult(nResult);
            }          
          }
          // The map records the incoming local change count as the new remote count. For example,
          // rc=8 makes lrc 8, so a replay of rc 8 meets the stale check above.
          Z7SyncItemIdentifier newId = newIdRaw[0];          
          Z7SyncItemChangeKey newKey = newKeyRaw[0];
          
          // Update the item change in our sync map
          Z7Result mapResult = m_syncMap.itemRemotelyChanged(curItem.getParentFolderId(), 
              curItem.getId(), 
              newId,
              newKey,
              curItem.getLocalChangeCount());
          if (Z7Result.Z7_FAILED(mapResult))
          {
            m_logger.warn("[itm=" + curItem.getId() + 
                " rc=" + curItem.getLocalChangeCount() +
                " lrc=" + mapItem.getRemoteChangeCount() +
                " rlc=" + curItem.getRemoteChangeCount() +
                " lc=" + mapItem.getLocalChangeCount() + 
                "], itemRemotelyChanged failed, result: " + mapResult);
            return new Z7SyncItemResult(mapResult);
          }

          // A data store that consumes the update leaves the item mapped but pruned. The map
          // update above has already been made by then.
          if (nResult.equals(Z7Result.Z7_S_CONSUMED))
          {
            // If the update returns consume, then it needs to generate a prune
            Z7Result itemPrunedResult = m_syncMap.itemPruned(mapItem.getItemId(), true);
            if (Z7Result.Z7_FAILED(itemPrunedResult))
            {
              m_logger.warn("[itm=" + curItem.getId() + 
                  ", failed to mark existing item as pruned in sync map; result: " +
                  itemPrunedResult);
              return new Z7SyncItemResult(itemPrunedResult);
            }
          }
        }
      }
      else if ((curItem.getUpdateType() == 3) ||
          (curItem.getUpdateType() == 9))
      {
        if (mapItem.isDeleted())
        {
          m_logger.info("[itm=" + curItem.getId() + 
              " rc=" + curItem.getLocalChangeCount() +
              " lrc=" + mapItem.getRemoteChangeCount() +
              " rlc=" + curItem.getRemoteChangeCount() +
              " lc=" + mapItem.getLocalChangeCount() + 
              "], received delete for item that has already been deleted, ignoring");
          nResult = Z7Result.Z7_OK;
        }
        else
        {
          if (mapItem.getNativeId().getDataType() == 1)
          {
            if (curItem.getUpdateType() == 9)
            {
              m_logger.warn("Update type Z7_SYNC_OP_DELETE_HARD not expected for folder delete - assuming Z7_SYNC_OP_DELETE");
            }
            // mark all items within this folder as deleted
            markContentsDeleted(curItem.getId(), false);
            // The folder's contents were marked as remotely deleted just before this call, each
            // with its own remote change count. That result is not used to stop the folder delete.
            nResult = m_dataStore.deleteFolder(
                  (Z7SyncFolderIdentifier)mapItem.getNativeId());
            if (Z7Result.Z7_FAILED(nResult))
            {
              m_logger.warn("[itm=" + curItem.getId() + 
                  " rc=" + curItem.getLocalChangeCount() +
                  " lrc=" + mapItem.getRemoteChangeCount() +
                  " rlc=" + curItem.getRemoteChangeCount() +
                  " lc=" + mapItem.getLocalChangeCount() + 
                  "], deleteFolder failed, result: " + nResult);
              return new Z7SyncItemResult(nResult);          
            }            
          }
          else
          {
            boolean moveToTrash = true;
            if (curItem.getUpdateType() == 9)
            {
              m_logger.debug("Update type is Z7_SYNC_OP_DELETE_HARD");
              moveToTrash = false;
            }  
            
            nResult = m_dataStore.deleteItem(curFolderIdentifier,
                mapItem.getNativeId(),
                moveToTrash);
            if (Z7Result.Z7_FAILED(nResult))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info("[itm=" + curItem.getId() + 
                    " rc=" + curItem.getLocalChangeCount() +
                    " lrc=" + mapItem.getRemoteChangeCount() +
                    " rlc=" + curItem.getRemoteChangeCount() +
                    " lc=" + mapItem.getLocalChangeCount() + 
                    "], deleteItem failed, result: " + nResult);
              }
              return new Z7SyncItemResult(nResult);
            }            
          }
          
          // The map is marked deleted only after the native delete succeeded. An earlier failure
          // returns with the entry untouched.
          Z7Result mapResult = m_syncMap.itemRemotelyDeleted(curItem.getId(), 
              curItem.getLocalChangeCount());
          if (Z7Result.Z7_FAILED(mapResult))
          {
            m_logger.warn("[itm=" + curItem.getId() + 
                " rc=" + curItem.getLocalChangeCount() +
                " lrc=" + mapItem.getRemoteChangeCount() +
                " rlc=" + curItem.getRemoteChangeCount() +
                " lc=" + mapItem.getLocalChangeCount() + 
                "], itemRemotelyDeleted failed, result: " + mapResult);
            return new Z7SyncItemResult(mapResult);
          }
        }
      }
      else if (curItem.getUpdateType() == 6)
      {
        if (mapItem.isPruned())
        {
          m_logger.info("[itm=" + curItem.getId() + 
              " rc=" + curItem.getLocalChangeCount() +
              " lrc=" + mapItem.getRemoteChangeCount() +
              " rlc=" + curItem.getRemoteChangeCount() +
              " lc=" + mapItem.getLocalChangeCount() + 
              "], received prune for item that has already been pruned, ignoring");
          nResult = Z7Result.Z7_OK;
        }
        else
        {          
          // For a folder, only its direct non-folder children are pruned. The folder's own entry
          // and its subfolders are not changed, and a failure among the children becomes the
          // result.
          if (mapItem.getNativeId().getDataType() == 1)
          {
            // mark all items within this folder as pruned
            nResult = markContentsPruned(curItem.getId());              
          }
          else
          {
            nResult = m_syncMap.itemRemotelyPruned(curItem.getId(),
                curItem.getLocalChangeCount());
            if (Z7Result.Z7_FAILED(nResult))
            {
              m_logger.warn("[itm=" + curItem.getId() + 
                  " rc=" + curItem.getLocalChangeCount() +
                  " lrc=" + mapItem.getRemoteChangeCount() +
                  " rlc=" + curItem.getRemoteChangeCount() +
                  " lc=" + mapItem.getLocalChangeCount() + 
                  "], itemRemotelyPruned failed, result: " + nResult);
              return new Z7SyncItemResult(nResult);
            }            
          }
        }
      }
      else
      {
        // Else unknown operation ID...
        m_logger.warn("[itm=" + curItem.getId() + 
            " rc=" + curItem.getLocalChangeCount() +
            " lrc=" + mapItem.getRemoteChangeCount() +
            " rlc=" + curItem.getRemoteChangeCount() +
            " lc=" + mapItem.getLocalChangeCount() + 
            "], item received with unknown operation type " + curItem.getUpdateType() + 
            ", ignoring");
        return new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
      }
      
      // Deal with a conflict if there is one
      if (bConflictResolved[0] && (nResult != Z7Result.Z7_S_CONSUMED))
      {
        // We should send the update for the conflict if that's still enabled
        if (bSendUpdateForConflict[0])
        {        
          // Since we're re-sending the item as the last actual update, we need
          // to reset it in the transaction log or it will not actually be re-sent
          m_txLog.resetForResendToRemote((short)0, mapItem.getItemId(), curItem.getLocalChangeCount());
          
          // Send back the current local state of the item so that the remote
          // endpoint ends up with the resolved data
          Z7SyncItemData[] localItemData = new Z7SyncItemData[1];
          // Only a server gets here, since only it sets bSendUpdateForConflict. It re-reads its
          // own copy and announces it as a forced local change (flag 1), after the log entry was
          // reset. The item is logged and sent only if the map's local change count changes.
          m_dataStore.getItemForResolve(finalFolderIdentifier,
              mapItem.getNativeId(), localItemData, null);
          
          if (Z7Result.Z7_FAILED
              (itemChanged(finalFolderIdentifier,
                  mapItem.getNativeId(), 
                  mapItem.getLatestItem().m_changeKey,
                  null, 
                  localItemData[0], 
                  1)))
          {
            m_logger.error("Error trying to notify of local change for conflict resolution.  Change shouldn't be lost but a problem has been encountered.");
          }
        }
        
        // This is reported instead of OK so the remote knows its change was overridden. The
        // receiving side turns this result back into OK.
        nResult = Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED;
      } 
      
      return new Z7SyncItemResult(nResult);
    }       
  }

  /**
   * processReceivedItemChangeForNewItem() is called by processReceivedItemChange() for
   * a new, unknown item that hasn't previously been seen in the local application
   * container synchronization map.  The item is added locally, or merged with a
   * local duplicate if one is found.
   */
  public synchronized Z7SyncItemResult processReceivedItemChangeForNewItem(Object token, 
      Z7SyncItem item)
  {     
    Z7Result nResult = Z7Result.Z7_OK;
    
    if (m_logger.isTraceEnabled())
    {
      m_logger.trace("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id " + 
          item.getId());
    }
    
    // This has better be a new update or add...
    if (item.getItemData() == null)
    {
      // Only adds with data are accepted here. An update for an item that isn't mapped ends up in
      // this branch or the next one and is reported as invalid.
      m_logger.warn("[itm=" + item.getId() + 
          " rc=" + item.getLocalChangeCount() +
          " rlc=" + item.getRemoteChangeCount() +
          "], item data was null, update invalid");                
      return new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
    }
    else if (item.getUpdateType() != 1)
    {
      m_logger.warn("[itm=" + item.getId() + 
          " rc=" + item.getLocalChangeCount() +
          " rlc=" + item.getRemoteChangeCount() +
          "], update type: " + item.getUpdateType() + 
          " not an add in the add case, update invalid");                
      return new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
    }            
    
    // The folder object is built only for this debug message.
    if (m_logger.isDebugEnabled() && 
        (item.getDataType() == 1))
    {
      Z7Folder folder = new Z7Folder(item.getItemData());
      String tmpStr = folder.getFolderName();
      m_logger.debug("About to try adding folder name=" + tmpStr + " id=" + item.getId() + 
          " parent_id=" + item.getParentFolderId());
    }
    
    // Get the native folder ID
    Z7SyncFolderIdentifier[] rawFolderIdentifer = new Z7SyncFolderIdentifier[1];
    nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), 
        rawFolderIdentifer);
    if (Z7Result.Z7_FAILED(nResult))
    {
      m_logger.warn("[itm=" + item.getId() + 
          " rc=" + item.getLocalChangeCount() +
          " rlc=" + item.getRemoteChangeCount() +
          "], failed to get native folder id from sync folder id, result: " + nResult);
      return new Z7SyncItemResult(nResult);
    }          
    Z7SyncFolderIdentifier folderIdentifier = rawFolderIdentifer[0];
    
    // Find if there's a duplicate item already on this side
    Z7SyncItemIdentifier[] rawDuplicateIdentifier = new Z7SyncItemIdentifier[1];
    int updateFlags = item.getUpdateFlags();
    // Bit 1 of the update flags asks for a duplicate search. Without it the duplicate stays null
    // and the item is added plainly.
    if ((updateFlags & 1) != 0x00)
    {
      nResult = m_dataStore.findDuplicate(folderIdentifier, 
          item.getItemData(), rawDuplicateIdentifier);
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], failed to search for a duplicate item, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }
    }
    Z7SyncItemIdentifier duplicateIdentifier = rawDuplicateIdentifier[0];
    
    // if there is a duplicate, mark it as deleted in our end and then update 
    // its data with the received data
    if (duplicateIdentifier != null)
    {
      // Mark the duplicate item as deleted in the sync map
      nResult = itemDeleted(folderIdentifier, duplicateIdentifier);

      // The duplicate's removal went through itemDeleted, so it is logged and sent to the remote
      // like a local delete. NOT_FOUND only means the duplicate had no map entry.
      if (Z7Result.Z7_FAILED(nResult) && !nResult.equals(Z7Result.Z7_E_NOT_FOUND))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], failed to mark the duplicate item as deleted in the client side, result: " + nResult);
        return new Z7SyncItemResult(nResult);              
      }
      
      Z7SyncItemData[] duplicateDataRaw = new Z7SyncItemData[1];
      nResult = m_dataStore.getItem(folderIdentifier, duplicateIdentifier, duplicateDataRaw);
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], failed to retrieve the data of local duplicate item, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }
      Z7SyncItemData duplicateData = duplicateDataRaw[0];
      
      Z7SyncItemData[] mergedItemData = new Z7SyncItemData[1];
      Z7SyncItemData itemData;
      // Bit 2 merges, and bit 4 picks the local duplicate as base or sole source. Flags 2|4 merge
      // into the local data, 2 merges into the received data, 4 keeps the local data, and neither
      // keeps the received data.
      if ((updateFlags & 2) != 0x00)
      {
        // Merge the duplicate entries into a single entry
        if ((updateFlags & 4) != 0x00)
        {
          // Use the local duplicate's data as the merge base
          m_dataStore.mergeEntries(duplicateData, item.getItemData(), mergedItemData);        
        }
        else
        {
          // Use the received data as the merge base
          m_dataStore.mergeEntries(item.getItemData(), duplicateData, mergedItemData);           
        }
      }
      else
      {
        // Not merging duplicate entries, we just copy the data into the new entry
        if ((updateFlags & 4) != 0x00)
        {
          // Use the local duplicate's data
          itemData = duplicateData;
        }
        else
        {
          // Use the received data
          itemData = item.getItemData();
        }
        mergedItemData[0] = itemData;        
      }

      // Replace the duplicate item with the chosen data
      Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
      Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
      Z7SyncItemIdentifier[] deletedIdRaw = new Z7SyncItemIdentifier[1];
      Z7SyncItemChangeKey[] initialKeyRaw = new Z7SyncItemChangeKey[1];
      itemData = mergedItemData[0];
      nResult = m_dataStore.replaceItem(folderIdentifier,
          duplicateIdentifier, itemData, newIdRaw, newKeyRaw, deletedIdRaw, initialKeyRaw);                
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], failed to update item, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }          
      Z7SyncItemIdentifier newId = newIdRaw[0];
      Z7SyncItemChangeKey newKey = newKeyRaw[0];
      Z7SyncItemIdentifier deletedId = deletedIdRaw[0];
      Z7SyncItemChangeKey initialKey = initialKeyRaw[0];

      // Re-associate the duplicate's map entry with the deleted identifier
      Z7Result mapResult = m_syncMap.reassociateItem(duplicateIdentifier, deletedId);
      // The duplicate's old map entry is moved to the deleted id that replaceItem reported.
      // NOT_FOUND means the duplicate had no entry.
      if (Z7Result.Z7_FAILED(mapResult) && !mapResult.equals(Z7Result.Z7_E_NOT_FOUND))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], Failed to re-associate duplicate item, result: " + mapResult);
        return new Z7SyncItemResult(mapResult);
      }
      
      // Add the now updated item
      mapResult = m_syncMap.itemRemotelyAdded(item.getParentFolderId(), item.getId(), 
          newId != null ? newId : duplicateIdentifier, initialKey != null ? initialKey : newKey, item.getDataType(),
          item.getLocalChangeCount(), false);
      // For the new entry, the id falls back to the duplicate's id when the store reported none.
      // The initial key is preferred over the new key.
      if (Z7Result.Z7_FAILED(mapResult))
      {
        m_logger.warn("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            "], failed to update item in the sync map, result: " + mapResult);
        return new Z7SyncItemResult(mapResult);
      }
      
      if (nResult.equals(Z7Result.Z7_S_CONSUMED))
      {
        // If the replace returns consume, then it needs to generate a prune
        Z7Result itemPrunedResult = m_syncMap.itemPruned(item.getId(), true);
        if (Z7Result.Z7_FAILED(itemPrunedResult))
        {
          m_logger.warn("[itm=" + item.getId() + 
              ", failed to mark new item as pruned in sync map; result: " +
              itemPrunedResult);
          return new Z7SyncItemResult(itemPrunedResult);
        }
      }
      
      // Retrieve the latest data to return to the remote endpoint
      Z7SyncItemData[] updatedData = new Z7SyncItemData[1];
      // The stored copy is read back after the replace. It is then announced under the item's
      // current identifier as a forced local change, and that call's result becomes the method result.
      nResult = m_dataStore.getItem(folderIdentifier, newId != null ? newId : duplicateIdentifier, updatedData);
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.warn("Failed to retrieve the reformatted data from data store, result: " + nResult);
        return new Z7SyncItemResult(nResult);
      }
      
      // Pack the data set and return it to the remote endpoint for harmonization
      nResult = itemChanged(folderIdentifier, newId != null ? newId : duplicateIdentifier, newKey, null, updatedData[0], 1);
    }
    else // it's a new item with no duplicate
    {
      // Handle the add locally   
      Z7SyncItemIdentifier[] newIdRaw = new Z7SyncItemIdentifier[1];
      Z7SyncFolderIdentifier[] newFolderIdRaw = new Z7SyncFolderIdentifier[1];
      Z7SyncItemChangeKey[] newKeyRaw = new Z7SyncItemChangeKey[1];
      if (item.getDataType() == 1)
      {
        nResult = m_dataStore.addFolder(folderIdentifier,
            new Z7Folder(item.getItemData()), 
            newFolderIdRaw, newKeyRaw);
        if (Z7Result.Z7_FAILED(nResult))
        {       
          m_logger.warn("[itm=" + item.getId() + 
              " rc=" + item.getLocalChangeCount() +
              " rlc=" + item.getRemoteChangeCount() +
              "], addFolder failed");                
          return new Z7SyncItemResult(nResult);
        }
        newIdRaw[0] = newFolderIdRaw[0];            
      }
      else
      {      
        nResult = m_dataStore.addItem(folderIdentifier,             
            item.getItemData(), newIdRaw, newKeyRaw);
        if (Z7Result.Z7_FAILED(nResult))
        {       
          m_logger.warn("[itm=" + item.getId() + 
              " rc=" + item.getLocalChangeCount() +
              " rlc=" + item.getRemoteChangeCount() +
              "], addItem failed");                
          return new Z7SyncItemResult(nResult);
        }
      }
      
      // Without a change key no map entry is made. The native item then exists unmapped, and the
      // add result is still returned.
      Z7SyncItemIdentifier newId = newIdRaw[0];
      Z7SyncItemChangeKey newKey = newKeyRaw[0];
      
      // Only map the item when the data store returned a change key
      if (newKey != null)
      {
        // A Z7_S_QUEUED result from the data store is passed as the last argument. For such an
        // entry, processReceivedItemChange sends a later repeated add back through this method.
        Z7Result mapResult = m_syncMap.itemRemotelyAdded(item.getParentFolderId(), item.getId(), 
            newId, newKey, 
            newId.getDataType(),
            item.getLocalChangeCount(),
            nResult.equals(Z7Result.Z7_S_QUEUED));
        if (Z7Result.Z7_FAILED(mapResult))
        {       
          m_logger.warn("[itm=" + item.getId() + 
              " rc=" + item.getLocalChangeCount() +
              " rlc=" + item.getRemoteChangeCount() +
              "], itemRemotelyAdded failed, result: " + mapResult);
          return new Z7SyncItemResult(mapResult);
        }
      
        if (nResult.equals(Z7Result.Z7_S_CONSUMED))
        {
          // If the add returns consume, then it needs to generate a prune
          Z7Result itemPrunedResult = m_syncMap.itemPruned(item.getId(), true);
          if (Z7Result.Z7_FAILED(itemPrunedResult))
          {
            m_logger.warn("[itm=" + item.getId() + 
                ", failed to mark new item as pruned in sync map; result: " +
                itemPrunedResult);
            return new Z7SyncItemResult(itemPrunedResult);
          }
        }
      }
      else
      {
        m_logger.warn("Adding a new item did not yield a change key - could not add mapping for the item");
      }
    }
        
    return new Z7SyncItemResult(nResult);                     
  }

  /** 
   * processReceivedItemChange() is the main handler when a change is received over
   * the transport.  It dispatches to the handling for existing, passthrough or new items.
   */
  public synchronized Z7SyncItemResult processReceivedItemChange(Object token, Z7SyncItem item)
  {
    Z7SyncItemResult result;
    Z7SyncMapItem mapItem;
    
    if (m_logger.isTraceEnabled() && (item != null))
    {
      m_logger.trace("Z7SyncContentHandler::processReceivedItemChange called with item id " + 
          item.getId());
    }
    
    // A null item gets INVALID_UPDATE as its result instead of an exception.
    if (item == null)
    {
      m_logger.warn("Warning, received invalid (null) change item, ignoring.");
      result = new Z7SyncItemResult(Z7Result.Z7_E_SYNC_INVALID_UPDATE);
   }
    else
    {   
      // Check if the item is already known in our SyncMap
      mapItem = m_syncMap.getItem(item.getId());
      
      // A mapped entry that is still queued does not take a repeated add. That add goes through
      // the passthrough or new-item path again. Every other change to a mapped item takes the
      // existing-item path.
      if ((mapItem != null) &&
          (!mapItem.isQueued() || (item.getUpdateType() != 1)))
      {
        m_logger.info("[itm=" + item.getId() + 
            " rc=" + item.getLocalChangeCount() +
            " lrc=" + mapItem.getRemoteChangeCount() +
            " rlc=" + item.getRemoteChangeCount() +
            " lc=" + mapItem.getLocalChangeCount() + 
            "], processing received change");
        
        // Dispatch to the appropriate update change logic
        result = processReceivedItemChangeForExistingItem(token, 
            item, mapItem);          
      }
      else if (item.hasSourceNativeId ())
      {
        // This is a passthrough update that's not in the map, handle it
        // directly by its native ID
        result = processReceivedItemForPassthrough(token, item);
      }
      else
      {
        // The item isn't known by our table
        if ((item.getUpdateType() != 6) && 
            (item.getUpdateType() != 3))              
        {    
          m_logger.info("[itm=" + item.getId() + 
              " rc=" + item.getLocalChangeCount() +
              " rlc=" + item.getRemoteChangeCount() +
              "], processing received change for yet unknown item");
          result = processReceivedItemChangeForNewItem(token, item);
        }
        else
        {
          // An unmapped item has nothing to remove, so a delete or prune for it is answered with
          // OK.
          m_logger.info("[itm=" + item.getId() + 
              " rc=" + item.getLocalChangeCount() +
              " rlc=" + item.getRemoteChangeCount() +
              "], got prune or delete for unknown item, ignoring as obsolete");          
          result = new Z7SyncItemResult(Z7Result.Z7_OK);
        }
      }       
    }
    
    return result;
  }

  /**
   * requestFullItemRefresh() is used by external components or
   * timers to trigger a complete refresh of items.  It clears the
   * local sync state and sends a refresh request to the remote endpoint.
   * 
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result requestFullItemRefresh()
  {
    // Reset the sync map to its original state
    m_syncMap.resetAll();
        
    // And reset the data store too
    m_dataStore.resetData();
           
    // Force any outgoing partial package to go out
    Z7Result result = sendAllCurPackageData(6, 3);
    // The map and data store are reset before the flush, so a failed flush leaves them reset with
    // no refresh request sent.
    if (!Z7Result.Z7_FAILED(result))
    {        
      // Reset the data store change count on a client
      if (m_handlerType == Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT)
      {
        // Only a client restarts its data store change count. It does so before the package is
        // built, so the request carries 0.
        m_syncMap.setDataStoreChangeCount(0);
      }
      
      // Create a package if there's none already
      if (m_curSyncPackage == null)
      {        
        // A type 3 package with call type 1 and no items. Flag 2 below sends it even though it is
        // empty.
        m_curSyncPackage = new Z7SyncPackage(
            this, (short)3, 
            1,
            m_syncMap.getDataStoreChangeCount());
      }          
      
      // Now send the package if need be
      result = sendAllCurPackageData(2); 
    }         
    
    // Return the result status
    return result;
  }
  
  /**
   * sendFullItemRefreshResponse() is called after a refresh request was
   * received.  It clears the local sync state and lets the data store resend its data.
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result sendFullItemRefreshResponse()
  {
    // Local sync state is wiped before the data store resends everything: the map, the log, any
    // open package and the transaction count. An endSyncTransaction still outstanding afterwards
    // only writes a warning.
    m_syncMap.resetAll();
    m_txLog.obliterate();
    m_transactionPendingCount = 0;
    m_changeBatchInProgress = false;
    m_curBatchFolderIdentifier = null;
    m_curSyncPackage = null;
        
    // And trigger the data to be sent back
    return m_dataStore.refreshAllRequested();
  }
  
  /**
   * sendCheckForUpdatesResponse() should be called after receiving a check for updates
   * request from the remote endpoint.  It triggers the data store's check for updates.
   */
  public synchronized Z7Result sendCheckForUpdatesResponse()
  {
    return m_dataStore.checkForUpdatesRequested();
  }

  /**
   * The purpose of this function is to make a request to the remote endpoint asking it to remove
   * all contents from a given folder.
   * @param folderIdentifier Identifier of the folder to purge.
   */
  public synchronized Z7Result sendPurgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) 
  {
    int[] itemId = new int[1];
    Z7Result nResult;
    // The folder must be mapped. Otherwise the lookup failure is returned and nothing is sent.
    nResult = m_syncMap.getSyncIdFromNativeId(folderIdentifier, itemId);
  
    if (!Z7Result.Z7_FAILED (nResult))
    {
      // Force any outgoing partial package to go out
      nResult = sendAllCurPackageData(6, 11);
      if (!Z7Result.Z7_FAILED(nResult))
      {
        // Create a package if there's none already
        if (m_curSyncPackage == null)
        {          
          m_curSyncPackage = new Z7SyncPackage(
              this, (short)11, 
              2,
              m_syncMap.getDataStoreChangeCount());
        }          
        
        m_curSyncPackage.addPackageFlags((short)1);
        // The item carries only the folder's sync id, with parent 0, counts 0 and data type 1.
        // deliveryFailed and the purge response handler use that id to find the native folder.
        Z7SyncItem folderItem = new Z7SyncItem (0, itemId[0], (short)0, (short)0, (short)1);          
        m_curSyncPackage.addItem(folderItem);

        // Now send the package if need be
        nResult = sendAllCurPackageData(2); 
      }
    }
        
    return nResult;
  }
  
  /**
   * checkForUpdates() is used by external components or
   * timers to send a check for updates request to the remote endpoint.
   * 
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result checkForUpdates()
  {
    Z7Result result;
      
    // Force any outgoing partial package to go out
    result = sendAllCurPackageData(6, 8);
    if (!Z7Result.Z7_FAILED(result))
    {        
      // Create a package if there's none already
      if (m_curSyncPackage == null)
      {        
        m_curSyncPackage = new Z7SyncPackage(
            this, (short)8, 
            1,
            m_syncMap.getDataStoreChangeCount());
      }          
      
      // Now send the package if need be
      result = sendAllCurPackageData(2); 
    }         
    
    // Return the result status
    return result;
  }
  
  /**
   * beginSyncTransaction() notifies the implementer that a transaction
   * is about to begin and optionally provides a batch size estimate.
   * 
   * @param batchCountEst Estimate of the number of items that will be
   * synced during the transaction.
   * 
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result beginSyncTransaction(int batchCountEst)
  {
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug("beginSyncTransaction(" + batchCountEst + "), pending(" + m_transactionPendingCount + ")");
    }
    
    // Only the outermost begin resets the estimates and opens a new processing pass; nested begins
    // add their estimate. For example, begin(10) then begin(5) gives an estimate of 15 and a
    // pending count of 2.
    if (!isTransactionPending())
    {
      // Perform initial pass initialization
      m_curChangeBatchSizeEst = 0;
      m_curBatchCountEst = 0;
      m_highestPriorityTransactionOp = 0;
      // deleteUnprocessedItems compares each entry's last processing id with the id of the pass
      // opened here.
      m_syncMap.beginProcessingPass();
    }
    
    m_curBatchCountEst += batchCountEst;
    increaseTransactionPendingCount();
    
    return Z7Result.Z7_OK;
  }
  
  /**
   * This has no effect when no package is open, and only affects the package currently being
   * built.
   */
  public synchronized void flagSyncPackageForPartialPoll ()
  {
    if (m_curSyncPackage != null)
      m_curSyncPackage.flagDontSendEndOfItem();
  }
            
  /**
   * endSyncTransaction() notifies the implementer that a transaction
   * has ended.  When the last pending transaction ends and there is data
   * to send (or the end of items should always be sent), a send is triggered.
   * 
   * @param alwaysSendEndOfItemsNotification If true, then even if nothing is sent,
   * then the receiving endpoint will be notified that the end of the items has been
   * reached.
   * 
   * @return Z7Result The results of the operation.
   */
  public Z7Result endSyncTransaction()
  {
    // This overload is not synchronized itself; the overload it calls holds the lock.
    return endSyncTransaction(false);
  }
  
  public synchronized Z7Result endSyncTransaction(boolean alwaysSendEndOfItemsNotification)
  {
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug("endSyncTransaction() (" + m_transactionPendingCount + ")");
    }
    
    if (alwaysSendEndOfItemsNotification)
    {
      // The flag stays set across nested ends until the send at the outermost end clears it.
      m_alwaysSendEndOfItems = true;
    }
    
    if (isTransactionPending())
    {
      // Only the outermost end sends, and only with data or a forced end of items. With nothing to
      // send, the flags and op priority are left as they are.
      if ((decreaseTransactionPendingCount() == 0) && 
          (m_dataToSendInTransaction || m_alwaysSendEndOfItems))
      {
        // sendData only schedules the send. The flags below are reset right away, not when the
        // package is delivered.
        sendData(true);
        m_dataToSendInTransaction = false;
        m_dataToSendOrAlreadySentInTransaction = false;
        m_alwaysSendEndOfItems = false;
        m_highestPriorityTransactionOp = 0;
      }
    }
    else
    {
      // An unbalanced end is logged, and the count is not pushed below zero.
      m_logger.warn("Warning: endSyncTransaction called when there were no more pending transactions to end");
    }
    
    return Z7Result.Z7_OK;
  }
  
  protected int increaseTransactionPendingCount()
  {
    return ++m_transactionPendingCount;
  }
  
  protected int decreaseTransactionPendingCount()
  {
    return --m_transactionPendingCount;
  }
  
  public boolean isTransactionPending()
  {
    return m_transactionPendingCount > 0;
  }
  
  public int getPendingPackagesWaitingForAckCount()
  {
    return m_pendingPackages.size();
  }
    
  /**
   * beginChangeBatch() notifies the implementer that a batch of changes for
   * for Z7SyncFolderIdentifier will be returned.  It also optionally provides
   * a batch size estimate.
   * 
   * @param changeBatchSizeEst Estimate of the number of changes that will be
   * sent.
   * @param folderIdentifier Native folder id of the folder if processing changes
   * on a specific folder, or null if processing all pending changes.
   * 
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result beginChangeBatch(int changeBatchSizeEst, Z7SyncFolderIdentifier folderIdentifier)
  {
    if (m_logger.isTraceEnabled())
    {
      m_logger.trace("Z7SyncContentHandler::beginChangeBatch(" + changeBatchSizeEst + ", " + folderIdentifier + ")");
    }
    
    Z7Result result;
    // Repeating begin for the batch already open (same folder, or null for root folders) is a
    // no-op that keeps the current estimate. A different folder replaces the batch without an end.
    if (m_changeBatchInProgress && 
        (((m_curBatchFolderIdentifier != null) && m_curBatchFolderIdentifier.equals(folderIdentifier)) ||
            ((m_curBatchFolderIdentifier == null) && (folderIdentifier == null))))
    {
      result = Z7Result.Z7_S_NOTHING_TO_DO;
    }
    else
    {        
      m_curChangeBatchSizeEst = changeBatchSizeEst;
      m_curBatchFolderIdentifier = folderIdentifier;
      m_changeBatchInProgress = true;
      
      result = Z7Result.Z7_OK;
    }
    return result;
  }
  
  /**
   * endChangeBatch() notifies the implementer that a batch of changes
   * has been completed.
   * 
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result endChangeBatch()
  {
    if (m_logger.isTraceEnabled())
    {
      m_logger.trace("Z7SyncContentHandler::endChangeBatch");
    }
    
    // clear in-progress flags
    m_changeBatchInProgress = false;
    m_curBatchFolderIdentifier = null;
    
    return Z7Result.Z7_OK;    
  }
  
  public synchronized int getCurChangeBatchSizeEst()
  {
    return m_curChangeBatchSizeEst;
  }
  
  public synchronized void decreaseCurChangeBatchSizeEst(int changeAmount)
  {       
    // The estimate is clamped at zero: 3 reduced by 5 becomes 0.
    m_curChangeBatchSizeEst -= changeAmount;
    if (m_curChangeBatchSizeEst < 0)
    {
      m_curChangeBatchSizeEst = 0;
    }
  }
  
  /**
   * deleteUnprocessedItems() will delete items in the specified folder that
   * were not processed in the current processing pass.
   * @param folderIdentifier  Sync folder identifier
   * @return Z7Result The result of the operation.
   */
  public synchronized Z7Result deleteUnprocessedItems(Z7SyncFolderIdentifier folderIdentifier)
  {    
    Z7Result result = Z7Result.Z7_OK;
    Iterator iter = m_syncMap.getMapIterator();
    int[] syncFolderId = new int[1];
    Z7SyncItemIdentifier[] curId = new Z7SyncItemIdentifier[1];
    
    // Only direct children of this folder are checked.
    result = m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, syncFolderId);
    if (!Z7Result.Z7_FAILED(result))        
    {    
      int curProcessingId = m_syncMap.getCurProcessingId();
      
      if (m_logger.isDebugEnabled())
      {
        m_logger.debug("Deleting items not processed in processing pass " + curProcessingId);
      }
      
      if (curProcessingId == m_syncMap.getLatestProcessPassIdWithError())
      {
        // If this pass had an error, do not do any deletions because we have
        // no idea what items were skipped due to error
        result = Z7Result.Z7_E_TEMPORARY_FAILURE;
      }
      else {
        Z7SyncMapItem item;
        int lastItemProcessingId;
        while ((iter != null) && iter.hasNext())
        {
          item = (Z7SyncMapItem)iter.next();
          if ((item != null) && (item.getParentFolderId() == syncFolderId[0]))
          {
            lastItemProcessingId = m_syncMap.getLastProcessingId (item);
            
            // if the item wasn't seen in the processing pass, then delete it
            if ((lastItemProcessingId != curProcessingId) && !item.isRemoved())
            {
              // Convert our sync ID to a native ID
              result = m_syncMap.getNativeIdFromSyncId(item.getItemId(), curId);
              if (Z7Result.Z7_FAILED(result))
              {
                // Abort if there's any failure
                return result;
              }
              
              // Deletion goes through itemDeleted, so each stale entry is logged and sent to the
              // remote as a local delete. The first failure stops the rest.
              m_logger.info("Item " + item.getItemId() + " not seen in processing pass " + curProcessingId + ", deleting item");
              result = itemDeleted(folderIdentifier, curId[0]);                
              if (Z7Result.Z7_FAILED(result))
              {
                // Abort if there's any failure
                return result;
              }
            }
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * getRemoteItemData() is used to query the remote endpoint to get the details for a particular
   * item.  requestedTemplate specifies what types of data should be retrieved
   * (e.g. attachments).
   */    
  public synchronized Z7Result getRemoteItemData(Z7SyncFolderIdentifier folderIdentifier, 
      Z7SyncItemIdentifier identifier,
      Z7SyncItemData requestedTemplate)
  {
    // Both the item and its folder must be mapped. Any lookup failure becomes UTILITY_ERROR, and
    // nothing is sent.
    Z7Result result;
    int[] itemId = new int[1];
    
    // Now generate the item...
    if (Z7Result.Z7_FAILED(m_syncMap.getSyncIdFromNativeId(identifier, itemId)))
    {
      result = Z7Result.Z7_E_UTILITY_ERROR;
    }
    else        
    {
      int[] folderId = new int[1];      
      if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, folderId)))
      {
        result = Z7Result.Z7_E_UTILITY_ERROR;
      }
      else
      {
        Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);
        if (info != null)
        {
          Z7SyncItem item = new Z7SyncItem(folderId[0],
              itemId[0],
              info.getLocalChangeCount(),
              info.getRemoteChangeCount(),
              info.getDataType());
          // Update type 4 marks a request. The remote answers through processReceivedItemRequest
          // with update type 5.
          item.setUpdateType(4);
          item.setItemData(requestedTemplate);
          
          // Force any outgoing partial package to go out
          result = sendAllCurPackageData(6, 6);
          if (!Z7Result.Z7_FAILED(result))
          {        
            // Create a package if there's none already
            if (m_curSyncPackage == null)
            {        
              m_curSyncPackage = new Z7SyncPackage(this, (short)6, 2,
                  m_syncMap.getDataStoreChangeCount());
            }
            
            m_curSyncPackage.addItem(item);
            result = sendAllCurPackageData(2);
          }            
        }
        else
        {
          // Couldn't get the item from the sync map
          result = Z7Result.Z7_E_UTILITY_ERROR;
        }
      }
    }          
    
    return result;
  }  
  
  /**
   * getRemoteAttachment() requests an attachment of an item from the remote
   * endpoint as a separate step.
   */
  public synchronized Z7Result getRemoteAttachment (Z7SyncFolderIdentifier folderIdentifier, 
      Z7SyncItemIdentifier identifier, 
      int requestId,
      String fileName,
      int startPos, 
      int requestedSize,
      int fullSize,
      int estSize)
  {
    // Create a template that requests only the attachment
    Z7SyncItemData requestedTemplate = new Z7SyncItemData();
    requestedTemplate.setRequestId(requestId);          
    Z7SyncAttachment requestedAttachment = new Z7SyncAttachment();
    requestedAttachment.setFilename(fileName);
    Z7PartialSyncDataInfo requestedInfo = new Z7PartialSyncDataInfo();            
    requestedInfo.setStartPos(startPos);
    requestedInfo.setRequestedSize(requestedSize);
    // Full and estimated sizes are optional, and zero or negative leaves them unset. Start
    // position and requested size are always set.
    if (fullSize > 0)
    {
      requestedInfo.setFullSize(fullSize);
    }
    if (estSize > 0)
    {
      requestedInfo.setEstSize(estSize);
    }

    requestedAttachment.setDataInfo(requestedInfo);
    requestedTemplate.addAttachment(requestedAttachment);
      
    return getRemoteItemData(folderIdentifier, identifier, requestedTemplate);
  }
  
  /**
   * itemAdded() is called to notify the sync system that a new item has been
   * added locally by an external application.  It is handled by itemChanged().
   * 
   * @param folderIdentifier
   * @param identifier
   * @param changeKey
   * @param newIdentifier Optional/usually null -- this is only used if the native ID
   *  changes as part of the add
   * @param itemData
   * @param flags Update flags
   * @return Operation Z7Result result.
   */
  public Z7Result itemAdded(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, 
      Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newIdentifier, Z7SyncItemData itemData, int flags)
  {
    return itemChanged(folderIdentifier, identifier, changeKey, newIdentifier, itemData, flags);
  }

  /**
   * itemChanged() is called to notify the sync system that an item has been
   * added or updated locally by an external application.
   * 
   * @param folderIdentifier
   * @param identifier
   * @param changeKey
   * @param newIdentifier Optional/usually null -- this is only used if the native ID
   *  changes as part of the update
   * @param itemData
   * @param flags Update flags
   * @return Operation Z7Result result.
   */
  public synchronized Z7Result itemChanged(Z7SyncFolderIdentifier folderIdentifier, 
      Z7SyncItemIdentifier identifier, 
      Z7SyncItemChangeKey changeKey, 
      Z7SyncItemIdentifier newIdentifier, 
      Z7SyncItemData itemData, 
      int flags)
  {
    Z7Result result;
    int[] itemId;
    int[] folderId;
    short oldLocalChangeCount;
    Z7SyncMapItem info;
    
    // Get our Ids and do sanity checking
    itemId = new int[1];
    folderId = new int[1];
    // A notification for a folder that isn't mapped is refused before the item is looked up.
    if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId (folderIdentifier, folderId)))
    {
      result = Z7Result.Z7_E_UTILITY_ERROR;
    }
    else
    {   
      // Initialize our default result
      result = Z7Result.Z7_S_NOTHING_TO_DO;
      
      // First lookup the item in our app container map to get its ID
      info = null;
      if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(identifier, itemId)))  
      {
        info = m_syncMap.getItem(itemId[0]);
        if (m_logger.isDebugEnabled())
        {
          m_logger.debug("Existing item, sync ID found in the map " + ((info==null) ? "-1" : (info.getItemId() + " (" + info.getParentFolderId() + ")")));
        }
      }
      else if (m_logger.isDebugEnabled())
      {          
        m_logger.debug("New item, sync ID not found in the map");
      }
      
      // A change is skipped as already processed only while a transaction is pending, the ignore
      // option is on and the map flags the entry. That path returns OK without logging.
      Z7SyncItemIdentifier effectiveIdentifier;
      // The lookup above uses the old identifier. A new identifier, when given, is what the map
      // stores from here on.
      if (newIdentifier != null)
      {
        effectiveIdentifier = newIdentifier;
      }
      else
      {
        effectiveIdentifier = identifier;
      }
        
      // Bypass processing if the update was already processed by this layer
      if (m_ignoreLocalUpdatesIfAlreadyProcessed &&
          isTransactionPending() && 
          (info != null) &&
          m_syncMap.shouldIgnoreLocalUpdateForItem(info.getItemId()))
      {
        // Set result to OK to indicate nothing failed, just nothing to actually do
        result = Z7Result.Z7_OK;
      }
      else
      { 
        // A pruned or deleted entry is dissociated and then added again as a new item with a fresh
        // sync id. A pruned one is revived only with flag 1 or 2; otherwise it returns
        // NOTHING_TO_DO before the transaction flags are touched.
        if (info != null)
        {
          // A pruned or deleted item is dissociated so that it is added again
          if (info.isPruned ())
          {
            // Only re-add a pruned item when one of the forcing flags is set
            if (((flags & 1) != 0) ||
                ((flags & 2) != 0))
            {
              if (m_logger.isDebugEnabled())
              {
                m_logger.debug ("Forcing update by dissociating the item " + identifier);
              }
              result = m_syncMap.dissociateItem(identifier);
              info = null;
            }
            else
            {
              if (m_logger.isDebugEnabled())
              {
                m_logger.debug ("Item: " + itemId[0] + "(" + folderId[0] + ") ignoring change for pruned item");
              }
              return Z7Result.Z7_S_NOTHING_TO_DO;
            }
          }
          else if (info.isDeleted ())
          {
            if (m_logger.isInfoEnabled())
            {
              m_logger.info("Forcing update of deleted item by dissociating the item " + identifier);
            }
            result = m_syncMap.dissociateItem(identifier);
            info = null;
          }
        }
        
        // A failed dissociate is returned, and no add is attempted.
        if (Z7Result.Z7_FAILED(result))
        {
          if (m_logger.isInfoEnabled())
          {
            m_logger.info ("Operation failed: " + result);
          }
        }
        else
        {
          // If already added, then assume we're updating the item
          Z7Result addOrUpdate = Z7Result.Z7_S_SYNC_ITEM_UPDATED;
          
          // An entry counts as existing only when isAdded() is true. A mapped entry that is not
          // yet added keeps its sync id and goes through the add branch.
          if ((info != null) && info.isAdded())
          {                
            // The count is read from the same entry object before and after the map call, and only
            // a changed count is logged. The map therefore has to update the entry in place for
            // the change to go out.
            oldLocalChangeCount = info.getLocalChangeCount();
            // Flag 1 forces the map update, and flag 8 makes it silent: the map changes but
            // nothing is logged or sent, yet the method still reports UPDATED.
            boolean force = (flags & 1) != 0;
            boolean silentUpdate = (flags & 8) != 0;
            Z7Result itemChangedResult = m_syncMap.itemChanged(folderId[0], itemId[0], effectiveIdentifier, changeKey, force, silentUpdate);
            if (Z7Result.Z7_FAILED(itemChangedResult))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info ("Update operation failed: " + itemChangedResult);
              }
              return itemChangedResult;
            }
            if (m_logger.isDebugEnabled())
            {
              m_logger.debug ("Item " + itemId[0] + " (" + folderId[0] + ") of type " + (effectiveIdentifier == null? -1 : effectiveIdentifier.getDataType()) + " was changed");         
            }
            
            // If the change count hasn't increased, then the item hasn't been
            // updated and there's nothing to log
            if (oldLocalChangeCount != info.getLocalChangeCount())
            {                
              // Create a changed item from the updated map item and log it
              Z7SyncItem item = new Z7SyncItem(folderId[0],
                  itemId[0],
                  info.getLocalChangeCount(),
                  info.getRemoteChangeCount(),
                  info.getDataType());
              item.setUpdateType(2);
              item.setItemData(itemData);
              // Flag 4 adds bit 1 to the service's update flags, which makes the receiver search
              // for a duplicate.
              if ((flags & 4) != 0x00)
              {
                item.setUpdateFlags(m_serviceInfo.getUpdateFlags() | 1);
              }
              
              // Record the update if silent update wasn't requested
              if (!silentUpdate)
              {
                if (m_logger.isTraceEnabled())
                  m_logger.trace("Logging update for item " + item.getId ());
                m_txLog.logChange((short)0, item);
                result = sendData(false, 2);
              }
            } 
          }
          else
          {            
            // It's an add since we didn't find it!
            if (info == null)
            {
              // A fresh sync id is taken only when no entry exists. A dissociated entry was set to
              // null above, so a revived item gets a new id.
              result = m_syncMap.getNextSyncId(itemId);
              if (Z7Result.Z7_FAILED (result))
              {
                return result;
              }
            }
            
            // The identifier must not be null on an add, since its data type is read for the map
            // entry.
            Z7Result itemAddedResult = m_syncMap.itemAdded(folderId[0], itemId[0], effectiveIdentifier, changeKey, effectiveIdentifier.getDataType());
            if (Z7Result.Z7_FAILED(itemAddedResult))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info ("Add operation failed: " + itemAddedResult);
              }
              return itemAddedResult;
            }
            addOrUpdate = Z7Result.Z7_S_SYNC_ITEM_ADDED;
            
            if (m_logger.isDebugEnabled())
            {
              m_logger.debug ("Item " + itemId[0] + " (" + folderId[0] + 
                  ") of type " + 
                  effectiveIdentifier.getDataType() + 
                  " was added");         
            }
            
            // The entry is read back for the counts the map assigned to it.
            info = m_syncMap.getItem(itemId[0]);
            if (info != null)
            {
              // Create a changed item from the updated map item and log it
              Z7SyncItem item = new Z7SyncItem(folderId[0],
                  itemId[0],
                  info.getLocalChangeCount(),
                  info.getRemoteChangeCount(),
                  info.getDataType());
              item.setUpdateType(1);
              // Don't set the item data if it's not complete, it's not valid to send
              if ((itemData != null) && itemData.isCompleteObject())
              {
                item.setItemData(itemData);
              }
              if ((flags & 4) != 0x00)
              {
                item.setUpdateFlags(m_serviceInfo.getUpdateFlags() | 1);
              }
              
              // Record the add if silent update wasn't requested
              if ((flags & 8) == 0)
              {
                if (m_logger.isTraceEnabled())
                  m_logger.trace("Logging add for item " + item.getId ());
                m_txLog.logChange((short)0, item);
                result = sendData(false, 1);  
              }
            }
          }
          
          // This tracks whether a package is open at this moment. With none open, the
          // in-transaction flag is cleared and endSyncTransaction sends nothing unless the end of
          // items is forced. The "or already sent" flag is never cleared here.
          if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO) &&
              isTransactionPending())
          {
            if (m_curSyncPackage == null)
            {
              m_dataToSendInTransaction = false;
            }
            else 
            {
              m_dataToSendInTransaction = true;
              m_dataToSendOrAlreadySentInTransaction = true;
            }
          }
          
          // Any success, including NOTHING_TO_DO from a silent change, is replaced by ADDED or
          // UPDATED. Only the ignore path returns plain OK.
          if (!Z7Result.Z7_FAILED (result))
            result = addOrUpdate;
        }
      }
    }   
        
    return result;       
  }

  /**
   * itemDeleted() is called to notify the sync system that an item has been
   * deleted locally by an external application.  The deletion is pushed to
   * the remote endpoint.
   * 
   * @param folderIdentifier
   * @param identifier
   * @return Operation Z7Result result.
   */
  public synchronized Z7Result itemDeleted(Z7SyncFolderIdentifier folderIdentifier, 
      Z7SyncItemIdentifier identifier)
  {    
    Z7Result result;
    int[] itemId;
    int[] folderId;
      
    // Get our Ids and do sanity checking
    itemId = new int[1];
    folderId = new int[1];
    if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, folderId)))
    {
      result = Z7Result.Z7_E_UTILITY_ERROR;
    }
    else
    {
      result = Z7Result.Z7_S_NOTHING_TO_DO;
      
      if (Z7Result.Z7_FAILED(m_syncMap.getSyncIdFromNativeId(identifier, itemId)))
      {
        // An unmapped item reports NOT_FOUND, which the duplicate handling for new items accepts.
        result = Z7Result.Z7_E_NOT_FOUND;
      }
      else
      {
        Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);

        // Skip deletes that were already processed by this layer
        if (m_ignoreLocalUpdatesIfAlreadyProcessed &&
            isTransactionPending() && 
            (info != null) &&
            m_syncMap.shouldIgnoreLocalUpdateForItem(info.getItemId()))
        {
          result = Z7Result.Z7_OK;
        }
        else
        {
          // An already removed entry leaves NOTHING_TO_DO, so a second delete is never logged or
          // sent.
          if ((info != null) && !info.isRemoved())
          {
            // The log item is built from the entry after the map marked it deleted, so it carries
            // the counts of the delete.
            result = m_syncMap.itemDeleted(itemId[0]);
            if (Z7Result.Z7_FAILED(result))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info ("Delete operation failed: " + result);
              }
              return result;
            }
            
            // Create a changed item from the updated map item and log it
            Z7SyncItem item = new Z7SyncItem(folderId[0],
                itemId[0],
                info.getLocalChangeCount(),
                info.getRemoteChangeCount(),
                info.getDataType());
            item.setUpdateType(3);
            m_txLog.logChange((short)0, item);
            result = sendData(false, 3);          
          }
                    
          if (m_logger.isDebugEnabled())
          {
            m_logger.debug ("Item: " + itemId[0] + " removed");
          }
          
          if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO) &&
              isTransactionPending())
          {
            if (m_curSyncPackage == null)
            {
              m_dataToSendInTransaction = false;
            }
            else 
            {
              m_dataToSendInTransaction = true;
              m_dataToSendOrAlreadySentInTransaction = true;
            }
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * itemPruned() is called to notify the sync system that the item's content has
   * been removed locally by an external application.  The prune is pushed to the
   * remote endpoint.
   * 
   * @param folderIdentifier
   * @param identifier
   * @param discardReason Reason for the discard
   * @return Operation Z7Result result.
   */
  public synchronized Z7Result itemPruned(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier,
      short discardReason)
  {    
    Z7Result result;
    int[] itemId;
    int[] folderId;
      
    // Get our Ids and do sanity checking
    itemId = new int[1];
    folderId = new int[1];
    if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, folderId)))
    {
      result = Z7Result.Z7_E_UTILITY_ERROR;
    }
    else
    {
      int dataType;
      result = Z7Result.Z7_S_NOTHING_TO_DO;
      
      if (Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(identifier, itemId)))
      {
        Z7SyncMapItem info = m_syncMap.getItem(itemId[0]);
        if ((info != null) && !info.isRemoved())
        {
          dataType = info.getDataType();
          
          // A folder is not itself pruned. Its direct non-folder children are pruned, without
          // checking the result; its own entry gets a plain map update; and a prune (6) is still
          // logged for it.
          if (dataType == 1)
          {
            // mark all items within this folder as pruned
            markContentsPruned(itemId[0]);
            
            // Update the folder's own map entry
            Z7Result itemChangedResult = m_syncMap.itemChanged(folderId[0], itemId[0], null, null);
            if (Z7Result.Z7_FAILED(itemChangedResult))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info ("Update operation failed: " + itemChangedResult);
              }
              return itemChangedResult;
            }
          }
          else 
          {
            Z7Result itemPrunedResult = m_syncMap.itemPruned(itemId[0], false);
            if (Z7Result.Z7_FAILED(itemPrunedResult))
            {
              if (m_logger.isInfoEnabled())
              {
                m_logger.info ("Prune operation failed: " + itemPrunedResult);
              }
              return itemPrunedResult;
            }
          }
          
          // Create a changed item from the updated map item and log it
          Z7SyncItem item = new Z7SyncItem(folderId[0],
              itemId[0],
              info.getLocalChangeCount(),
              info.getRemoteChangeCount(),
              info.getDataType());
          item.setUpdateType(6);
          m_txLog.logChange((short)0, item);
          result = sendData(false, 6);          
        }
        
        if (m_logger.isDebugEnabled())
        {
          m_logger.debug ("Item: " + itemId[0] + " pruned");
        }
        
        if (!result.equals(Z7Result.Z7_S_NOTHING_TO_DO) &&
            isTransactionPending())
        {
          if (m_curSyncPackage == null)
          {
            m_dataToSendInTransaction = false;
          }
          else 
          {
            m_dataToSendInTransaction = true;
            m_dataToSendOrAlreadySentInTransaction = true;
          }
        }
      }
      else
      {
        result = Z7Result.Z7_E_NOT_FOUND;
      }
    }
    
    return result;
  }
  
  /**
   * folderChanged() is called to notify when a folder has been changed by
   * the local application.  It internally calls itemChanged.
   */
  public synchronized Z7Result folderChanged(Z7SyncFolderIdentifier parentFolderIdentifier,
      Z7SyncFolderIdentifier folderIdentifier, 
      Z7SyncItemChangeKey changeKey, 
      Z7SyncFolderIdentifier newFolderIdentifier, 
      Z7Folder itemData)
  {
    // Predefined folders never produce sync changes. Other folders go through itemChanged with no
    // flags.
    return folderIdentifier.isFolderPredefined() ? Z7Result.Z7_S_NOTHING_TO_DO :
      itemChanged(parentFolderIdentifier, folderIdentifier, changeKey, newFolderIdentifier, itemData, 0);  
  }

  /**
   * folderDeleted() is called to notify when a folder has been deleted by
   * the local application.  It is both marked deleted (as its contents are)
   * and the deletion is pushed to the remote endpoint.
   * @return Z7Result Operation result.
   */
  public synchronized Z7Result folderDeleted(Z7SyncFolderIdentifier folderIdentifier)
  {
    Z7Result result;
    
    // We need to mark all children as deleted at this point
    Z7SyncMapItem item;
    int[] folderId = new int[1];
    // Only an exact OK counts as found. Any other success code is treated as NOT_FOUND.
    if (m_syncMap.getSyncFolderIdFromNativeFolderId(folderIdentifier, folderId).equals(Z7Result.Z7_OK))
    {
      item = m_syncMap.getItem(folderId[0]);
      if (item != null)
      {
        // An already removed folder skips its contents, and itemDeleted below then returns
        // NOTHING_TO_DO.
        if (!item.isRemoved())
        {
          // Mark all items of the folder deleted
          result = markContentsDeleted(item.getItemId(), true);
          if (Z7Result.Z7_FAILED(result))
          {                
            if (m_logger.isInfoEnabled())
            {
              m_logger.info ("Unable to recursively mark items for deletion for folder id:" + folderIdentifier + "; " + result);
            }
            return result;
          }
        }      
      }
      else
      {
        return Z7Result.Z7_E_NOT_FOUND;
      }
    }
    else
    {
      return Z7Result.Z7_E_NOT_FOUND;
    }
    
    // And then mark the folder item for deletion in our table and send the
    // notice to the remote endpoint
    result = itemDeleted(null, folderIdentifier);
    
    return result;
  }

  public synchronized Z7Result folderPruned(Z7SyncFolderIdentifier folderIdentifier, short discardReason)
  {
    return itemPruned(null, folderIdentifier, discardReason);
  }
  
  /**
   * queuedUpdateFinished() is called when a queued update of an item has
   * finished.  It updates the sync map accordingly and sends the result to the
   * remote endpoint.
   */
  public synchronized Z7Result queuedUpdateFinished(Z7SyncItemIdentifier identifier, Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newIdentifier, Z7Result result)
  {
    Z7SyncMapItem info;
    
    // The item is looked up by native id, so only items known to the map can finish.
    info = m_syncMap.getItem(identifier);
    if (info == null)
    {
      return Z7Result.Z7_E_NOT_FOUND;
    }
    
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug ("Z7SyncContentHandler::queuedUpdateFinished() - Item: " + info.getItemId() + " update finished");
    }
      
    // Create a changed item from the updated map item and log it
    Z7SyncItem item = new Z7SyncItem(info.getParentFolderId(),
        info.getItemId(),
        info.getLocalChangeCount(),
        info.getRemoteChangeCount(),
        info.getDataType());
    // The outcome travels as a results notification (no token) carrying update type 7.
    item.setUpdateType(7);    
    
    // Notify
    Z7SyncItemResult itemResult = new Z7SyncItemResult(result);
    itemResult.copyItemPropertiesForResult (item);
    List[] itemResultList = new List[1];
    itemResultList[0] = new ArrayList();
    itemResultList[0].add(itemResult);
    
    // When the result is consume we need to mark this item as pruned
    if (result.equals(Z7Result.Z7_S_CONSUMED))
    {
      // CONSUMED marks the item pruned, and OK marks the original as moved. Other results change
      // nothing in the map but are still reported.
      Z7Result itemPrunedResult = m_syncMap.itemPruned(info.getItemId (), true);
      if (Z7Result.Z7_FAILED(itemPrunedResult))
      {
        if (m_logger.isInfoEnabled())
        {
          m_logger.info ("Prune operation failed: " + itemPrunedResult);
        }
        return itemPrunedResult;
      }
    }
    else if (result.equals(Z7Result.Z7_OK))
    {
      // Mark the original as moved
      Z7Result itemMovedResult = m_syncMap.itemMoved (info.getItemId (), true);
      if (Z7Result.Z7_FAILED(itemMovedResult))
      {
        if (m_logger.isInfoEnabled())
        {
          m_logger.info ("Moved operation failed: " + itemMovedResult);
        }
        return itemMovedResult;
      }      
    }
    
    // A new id or key is stored without force and as silent, so it is not logged as a local
    // change.
    if ((newIdentifier != null) || (changeKey != null))
    {
      Z7Result itemChangedResult = m_syncMap.itemChanged(info.getParentFolderId(), info.getItemId (), newIdentifier, changeKey, false, true);
      if (Z7Result.Z7_FAILED(itemChangedResult))
      {
        if (m_logger.isInfoEnabled())
        {
          m_logger.info ("Update operation failed: " + itemChangedResult);
        }
        return itemChangedResult;
      }
    }
    
    sendSyncItemResults(null, itemResultList);
    return Z7Result.Z7_OK;
  }
  
  /**
   * Sends all data from the current package, if any. May not send the current packages if the conditions are not
   * met. in any case the result contains the result from the operation. synchronized so only one instance of
   * the code can be running at the same time. the effect of that is - sending always happens in order.
   * 
   * @param sendFlags
   * @param packageType
   * @return Result of the last send attempt
   */
  public synchronized Z7Result sendAllCurPackageData(int sendFlags, int packageType)
  {
    // sendCurPackage sets OK before doing anything, so this initial value is never returned. The
    // loop stops at the first failure or when nothing more is pending.
    Z7Result[] result = {Z7Result.Z7_E_UTILITY_ERROR};
    
    while (sendCurPackage(result, sendFlags, packageType))
    {     
      if (Z7Result.Z7_FAILED(result[0]))
        return result[0];
    }    
    
    return result[0];
  }
  
  /**
   * Sends all data from the current package, if any, with no specific package type.
   * 
   * @param sendFlags
   * @return Result of the last send attempt
   */
  public synchronized Z7Result sendAllCurPackageData(int sendFlags)
  {
    return sendAllCurPackageData(sendFlags, 0);
  }
    
  /**
   * Sends the current package. May not send the current packages if the conditions are not
   * met. in any case the result contains the result from the operation. 
   * 
   *
   * @param outResult
   * @param sendFlags
   * @param packageType
   * @return true to call again, false when finished 
   */
  public synchronized boolean sendCurPackage(Z7Result[] outResult, int sendFlags, int packageType)
  {
    boolean[] moreToSend = new boolean[1];
    moreToSend[0] = false;
    outResult[0] = Z7Result.Z7_OK;
    
    // Flag 4 leaves an open package alone when it already has the requested type, so a caller can
    // flush other packages and then append to its own. The common value 6 is 2|4: force out any
    // open package of a different type. With no open package the result stays OK and false is
    // returned.
    if ((m_curSyncPackage != null) && (((sendFlags & 4) == 0) || 
        ((sendFlags & 4) != 0) && m_curSyncPackage.getPackageType() != packageType))
    {              
      // prepareForSend may report that more remains, and sendAllCurPackageData then calls again.
      // An empty package is dropped only when flags 1 and 2 are both set. With flag 2 alone it is
      // still sent, which is how an empty end-of-items package goes out.
      if (Z7Result.Z7_SUCCEEDED(outResult[0] = m_curSyncPackage.prepareForSend(moreToSend)))
      {
        // If it's empty and an empty package isn't wanted, then we don't need to send anything
        if (((sendFlags & 1) != 0) &&
            ((sendFlags & 2) != 0) &&
            (m_curSyncPackage.getItemList().size() == 0))
        {
          m_curSyncPackage = null;
          moreToSend[0] = false;
        }
        // Else send when forced or when the package reached its threshold size
        else if (((sendFlags & 2) != 0) ||
            (((sendFlags & 2) == 0) && ((m_curSyncPackage.reachedThresholdSize()))))
        {
          // The field is cleared before the transport call, so anything added during or after the
          // send starts a fresh package. Afterwards the detached package is reachable only through
          // m_pendingPackages, if it was registered there.
          Z7SyncPackage curSyncPackage = m_curSyncPackage;
          m_curSyncPackage = null;
          
          // Call type 3 answers a request. It goes out through sendResponse with the request's
          // token, is given no delivery observer and is never registered in m_pendingPackages.
          if (curSyncPackage.getCallType() == 3)
          {
            curSyncPackage.dumpToLog(m_serviceInfo, true, m_serviceInfo.getDestinationAddress(),false, ((sendFlags & 2) != 0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            curSyncPackage.serialize(out);
            byte[] bytes = out.toByteArray();
            outResult[0] = m_serviceInfo.getTransport().sendResponse(
                m_serviceInfo.getLocalInstanceId(),
                m_serviceInfo.getDestinationAddress(),
                m_serviceInfo.getServiceContentInfo().getContentId(),                 
                curSyncPackage.getPackageType(),
                bytes,                                                   
                curSyncPackage.getToken(),
                false, (byte)1);                  
          }
          else
          {
            // Set up for sending
            Integer token = new Integer(curSyncPackage.hashCode());
            if (curSyncPackage.getCallType() != 4)
            {
              // The package is registered before the transport call, so a callback made during the
              // send already finds it. Call type 4 goes out without observer or token and is never
              // tracked.
              m_pendingPackages.put(token, curSyncPackage);
              m_dataStore.dataDeliveryPending(curSyncPackage.getPackageType(), token);
            }
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            curSyncPackage.serialize(out);
            byte[] bytes = out.toByteArray();
            
            // Enable the trigger when a full package contains an add
            boolean enableTrigger = false;
            // A trigger is requested when a type 2 package holds at least one add (update type 1).
            // The service info has the final say.
            if (curSyncPackage.getPackageType() == 2)
            {
              for (int i = 0; i < curSyncPackage.getItemList().size(); i++)
              {
                Z7SyncItem item = new Z7SyncItem((IntArrayMap)curSyncPackage.getItemList().get(i));
                if (item.getUpdateType() == 1)
                {
                  enableTrigger = true;
                  break;
                }
              }              
            }
          
            enableTrigger = m_serviceInfo.shouldEnableTrigger(curSyncPackage, enableTrigger);
           curSyncPackage.dumpToLog(m_serviceInfo, true, m_serviceInfo.getDestinationAddress(), enableTrigger,
                ((sendFlags & 2) != 0));

            if (curSyncPackage.getCallType() == 2)
            {
              outResult[0] = m_serviceInfo.getTransport().sendRequest(
                  m_serviceInfo.getLocalInstanceId(),
                  m_serviceInfo.getDestinationAddress(),
                  m_serviceInfo.getServiceContentInfo().getContentId(),                  
                  curSyncPackage.getPackageType(),
                  bytes,                                 
                  getTransportDeliveryObserver(),
                  token,                                
                  false, (byte)1, enableTrigger);
            } else 
            {
              outResult[0] = m_serviceInfo.getTransport().sendData(
                  m_serviceInfo.getLocalInstanceId(),
                  m_serviceInfo.getDestinationAddress(),
                  m_serviceInfo.getServiceContentInfo().getContentId(),
                  curSyncPackage.getPackageType(),
                  bytes,                                 
                  (curSyncPackage.getCallType() == 4) ? null : getTransportDeliveryObserver(),
                  (curSyncPackage.getCallType() == 4) ? null : token,                                
                  false, false, (byte)1, enableTrigger);
            }
            
            // A failed transport call goes through the same deliveryFailed path as an asynchronous
            // failure, so the transaction log and data store see one kind of failure. Call type 4
            // has nothing registered and is skipped.
            if (Z7Result.Z7_FAILED(outResult[0]))                
            {                    
              moreToSend[0] = false;
              
              // Notify that the pending package failed to send so the data store
              // implementation can undo or retry
              if (curSyncPackage.getCallType() != 4)
              {              
                deliveryFailed(token, outResult[0]);
              }                
            }                        
          }
        }
      }
      else
      {
        // Some kind of severe error processing the packages
        m_logger.warn("Error preparing changes for sending");
        // When prepare fails, the package is dropped. A package that would have been tracked is
        // registered and failed at once, so the data store and transaction log get the same
        // cleanup as for a lost delivery.
        Z7SyncPackage curSyncPackage = m_curSyncPackage;
        m_curSyncPackage = null;
        moreToSend[0] = false;
        
        // Register the package as pending and report its delivery as failed
        // so that any needed cleanup gets done
        if ((curSyncPackage.getCallType() != 4) &&
            (curSyncPackage.getCallType() != 3))
        {              
          Integer token = new Integer(curSyncPackage.hashCode());
          m_pendingPackages.put(token, curSyncPackage);
          m_dataStore.dataDeliveryPending(curSyncPackage.getPackageType(), token);
          deliveryFailed(token, outResult[0]);
        }          
      }
    }              
    
    return moreToSend[0];
  }
  
  public synchronized boolean sendCurPackage(Z7Result[] outResult, int sendFlags)
  {
    return sendCurPackage(outResult, sendFlags, 0);
  }

  /**
   * sendData() is called when changes to the content store should be pushed out.
   * It notifies the scheduler, which triggers the actual send.
   * @param force Force a send.
   * @return Z7Result Operation result.
   */
  public Z7Result sendData(boolean force)
  {
    return sendData(force, 0);
  }
  

  public synchronized Z7Result sendData(boolean force, int currentSyncChangeOp)
  {
    // Set the highest priority operation that gets set in a transaction
    if (currentSyncChangeOp != 0)
    {
      // The numerically lowest nonzero op is kept as the highest priority, except that prune (6)
      // never displaces another op and any op displaces a stored prune. Examples: 2 then 1 gives
      // 1; 1 then 6 stays 1; 6 then 3 gives 3; 3 then 7 stays 3. Only endSyncTransaction resets it
      // to 0, after a send.
      if (m_highestPriorityTransactionOp == 0)
      {
        m_highestPriorityTransactionOp = currentSyncChangeOp;
      }
      // Only bother with resetting the highest priority operation
      // if the current one is important
      else if ((currentSyncChangeOp < m_highestPriorityTransactionOp) && 
          (currentSyncChangeOp != 6))        
      {
        m_highestPriorityTransactionOp = currentSyncChangeOp;
      }
      // The prune operation is the lowest priority
      else if (m_highestPriorityTransactionOp == 6) 
      {
        m_highestPriorityTransactionOp = currentSyncChangeOp;
      }
    }
    
    // Let the scheduler decide when to actually send
    m_serviceInfo.scheduleSend(force);
    return Z7Result.Z7_OK;
  }

  /**
   * sendPendingChanges() is triggered from the scheduler in order to
   * send any pending changes in the current package.
   * @param force Force all pending changes to go out immediately
   * @return true if sendCurPackage() reported more data to send
   */
  public synchronized boolean sendPendingChanges(boolean force)
  {
    boolean bReturnVal;
    Z7SyncPackage syncPackage;
    
    Z7Result[] result = new Z7Result[1];
    
    // Flags 6 flush any open package of another type, while an open type 2 package is kept and
    // filled further.
    result[0] = sendAllCurPackageData(6, 2);
    if (Z7Result.Z7_FAILED(result[0]))
    {
      bReturnVal = false;
    }
    else
    {
      //Create our package, if we can't, then do nothing
      syncPackage = m_curSyncPackage;
      // Inside a transaction without force, the flags are 1 and the package goes out only at its
      // threshold size. Otherwise they are 3, or 2 when the end of items must be signalled, so an
      // empty package is still sent. Only one sendCurPackage round is made; a true return asks the
      // caller to call again.
      if (syncPackage == null)
      {                
        syncPackage = new Z7SyncPackage(this, (short)2,
            2,
            m_syncMap.getDataStoreChangeCount());
        if (syncPackage == null)
        {                
          return false;
        }
        m_curSyncPackage = syncPackage;
         
        if (m_serviceInfo.transportRpcIntegrationEnabled())
        {
          m_curSyncPackage.addPackageFlags((short)1);
        }
      }
       
      // Flag 1 drops an empty package; it is left out when the end of items must always be sent
      int skipEmptyPackage = ((m_alwaysSendEndOfItems && !isTransactionPending()) ? 0 : 1);
      
      // Force the current package to be sent if requested or no transaction is pending
      return sendCurPackage(result, (force || !isTransactionPending() ? 2 : 0) | 
          skipEmptyPackage);
    }
    
    return bReturnVal;
  }
  
  /**
   * Sends the item results in the list to the remote endpoint in a sync
   * result package.  A response is sent if a token is given, a notification otherwise.
   * Always returns false.
   */
  public synchronized boolean sendSyncItemResults(Object token, List[] itemResultList)
  {
    Z7Result result;
    
    if (itemResultList[0] != null)
    {
      // Force any outgoing partial package to go out
      result = sendAllCurPackageData(6, 5);
      if (!Z7Result.Z7_FAILED(result))
      {
        // Create a package if there's none already
        if (m_curSyncPackage == null)
        {
          // A token means the results answer a request (call type 3, sendResponse). Without a
          // token they go as call type 4 and are not tracked.
          m_curSyncPackage = new Z7SyncPackage(this, 
              (short)5, 
              (token != null) ? 3 : 4,
                  m_syncMap.getDataStoreChangeCount());
          if (m_curSyncPackage == null)
          {                
            return false;
          }
          
          m_curSyncPackage.setToken(token);
          
          int count = itemResultList[0].size();
          for (int i = 0; i < count; i++)
          {
            m_curSyncPackage.addItem(new Z7SyncItem((IntArrayMap)itemResultList[0].get(i)));
          }
        }
        
        // Force the current package to be sent
        sendAllCurPackageData(2);
      }
    }
        
    return false;
  }

  protected synchronized void deliveryFailed(Object token, Z7Result error)
  {
    if (Z7Result.Z7_IS_TRANSPORT_NACK(error))
    {
      m_logger.info("Delivering data (" + token + ") failed on a transport level with error code " + 
          (int) Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(error));
    }
    else
    {
      m_logger.info("Delivering data (" + token + ") failed with error code " + error);
    }
    
    // Removing the entry first means a second failure report for the same token does nothing
    // except the notifications below.
    Z7SyncPackage syncPackage = (Z7SyncPackage)m_pendingPackages.remove(token);
    boolean resendRequired = false;
    if (syncPackage != null)
    {     
      List itemList = syncPackage.getItemList();

      // For a purge, notify the data store of each folder and return
      if (syncPackage.getPackageType() == 11)
      {
        // Purge folders are reported only for call type 2. A purge package returns before the
        // observer and package notifications below.
        int curItem = 0;
        if (syncPackage.getCallType() == 2)
        {
          while ((itemList != null) && (curItem < itemList.size()))
          {
            Z7SyncItem item = new Z7SyncItem((IntArrayMap)itemList.get(curItem++));
            Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[1];
            m_syncMap.getNativeFolderIdFromSyncFolderId(item.getId(), folderIdentifier);
            
            if (folderIdentifier[0] != null)
            {
              m_dataStore.remotePurgeFolderContentsCompleted (folderIdentifier[0], error);
            }
          }
        }
        return;
      }
        
      // Notify so that the implementer can undo any changes or it can just
      // be let through if it wasn't delivered
      int curItem = 0;
      while (curItem < itemList.size())
      {
        Z7SyncItem item = (Z7SyncItem)itemList.get(curItem++);
        // If the data store answers false and m_keepData is set, a type 2 change stays in the log
        // at state 1 and a resend is scheduled. Any other outcome drops it from the log and clears
        // the item's pending changes.
        if (item != null)
        {
          // If the handler returns false and we keep data, the item is kept for a resend
          if (!itemDataDeliveryNotification(item, error) && m_keepData)
          {
            if (syncPackage.getPackageType() == 2)
            {
              // Reset the entry in the TX Log so it sends on another push instead of being lost
              m_txLog.setState((short)0, item, 1, 0);
              resendRequired = true;
            }
          }
          else
          {          
            if (syncPackage.getPackageType() == 2)
            {
              m_txLog.removeChange((short)0, item, 0);
            }
            m_syncMap.removePendingChanges(item.getId());
          }        
        }
      }
    }
    
    // Notify that the package has a failed delivery
    short packageType = 0;
    // An unknown token still notifies the observers and the data store, with a null package and
    // package type 0.
    if (syncPackage != null)
    {
      packageType = syncPackage.getPackageType();
    }
    notifyObserverSyncPackageDeliveryNotification(syncPackage, error);
    m_dataStore.packageDataDeliveryNotification(packageType, token, error);
    
    // Reschedule a transmission
    if (resendRequired)
    {
      m_serviceInfo.scheduleResend(error);
    }
  }

  protected synchronized boolean itemDataDeliveryNotification(Z7SyncItem item, Z7Result error)
  {
    boolean z;
    // Get our Ids
    Z7SyncItemIdentifier[] identifier = new Z7SyncItemIdentifier[1];
    // An item whose id or folder is no longer mapped counts as handled (true), so its change is
    // dropped.
    if (Z7Result.Z7_FAILED(m_syncMap.getNativeIdFromSyncId(item.getId(), identifier)))
    {
      z = true;
    }
    else
    {    
      Z7SyncFolderIdentifier[] folderIdentifier = new Z7SyncFolderIdentifier[1];

      if (Z7Result.Z7_FAILED(m_syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), folderIdentifier)))
      {
        z = true;
      }
      else
      {            
        z = m_dataStore.itemDataDeliveryNotification(folderIdentifier[0], identifier[0], item, error);      
      }
    }
    
    return z;           
  }

  public Z7SyncMap getSyncMap()
  {
    return m_syncMap;
  }

  public Z7TransactionalStore getTxMapStore()
  {
    return m_txMapStore;
  }

  public Z7SyncDataStore getDataStore()
  {
    return m_dataStore;
  }

  public Z7SyncServiceInfo getServiceInfo()
  {
    return m_serviceInfo;
  }

  public Z7SyncTxLog getTxLog()
  {
    return m_txLog;
  }

  public int getHandlerType()
  {
    return m_handlerType;
  }

  public synchronized void sendSucceeded(Z7TransportAddress source, Object token)
  {
    // A packet-level success is handled like an empty results package. A package that requires an
    // app-level ack stays pending until its results arrive.
    if (m_logger.isTraceEnabled())
    {
      m_logger.trace("Delivering data for " + source + ", token " + token + " succeeded at packet level, waiting for app level ack message before processes as successful");
    }
    
    // Process the delivery as if a result package without results was received
    processReceivedItemResults(token, null);
  }
  
  public synchronized boolean processReceivedItemResults(Object token, Z7SyncPackage resultsPackage)
  {
    Z7SyncPackage syncPackage;
    
    if (token != null)
    {
      syncPackage = (Z7SyncPackage)m_pendingPackages.get(token);
    }
    else
    {
      syncPackage = null;
    }    
    
    // A package that requires an app level ack waits for the results package
    if ((syncPackage == null) ||
        !syncPackage.requiresAppAck() ||
        (resultsPackage != null))
    {
      // This is reached for unknown tokens, for packages that need no app ack, or with real
      // results. Only a packet-level success for a package awaiting its app ack returns false and
      // leaves it pending.
      if (token != null)
      {
        syncPackage = (Z7SyncPackage)m_pendingPackages.remove(token);
      }
            
      boolean bResendsRequired = false;
      if (syncPackage != null)
      {     
        List itemList = syncPackage.getItemList();
        Z7Result packageDeliveryResult = Z7Result.Z7_OK;

        List resultList;
        // Without results, every sent item is treated as delivered with OK.
        if (resultsPackage != null)
        {
          resultList = resultsPackage.getItemResultList();
        }
        else
        {
          // Without results, treat the sent items as successfully processed
          resultList = itemList;
        }
        
        int curItem = 0;
        int count = resultList.size();
        while (curItem < count)
        {          
          Z7SyncItem item = new Z7SyncItem((IntArrayMap)resultList.get(curItem++));
          if (item != null)
          {            
            // Get the result of the item if we have a result package
            Z7Result receivedResult = Z7Result.Z7_OK;
            Z7SyncItemResult resultItem = null;
            if (resultsPackage != null)
            {
              resultItem = new Z7SyncItemResult(item);
              receivedResult = resultItem.getResult();
              
              // Use the originally sent item from the item list so that its data
              // remains attached
              int j = 0;
              // A result is matched to the sent item by id, parent and both counts. A result for
              // an older version of the change is skipped.
              int count2 = itemList.size();
              for (; j < count2; j++)
              {                
                Z7SyncItem origItem = new Z7SyncItem((IntArrayMap)itemList.get(j));
                if ((origItem != null) &&
                    (origItem.getId() == item.getId()) && 
                    (origItem.getParentFolderId() == item.getParentFolderId()) &&
                    (origItem.getLocalChangeCount() == item.getLocalChangeCount()) &&
                    (origItem.getRemoteChangeCount() == item.getRemoteChangeCount()))
                {
                  item = origItem;
                  break;
                }
              }
              
              // if not found, the change is no longer relevant
              if (j == count2)
              {
                m_logger.warn("Received result for item (" + item.getId() + ") for a change we no longer have");
                continue;
              }
            }
            
            // Flag to say that a resend is being done for this update.
            // If set, then we skip the remaining data deliver notification
            // logic (e.g. setting prunes, removing change for the items,
            // etc.)
            boolean bResendUpdate = false;
            
            // Some results have values that we can't pass up to the item data
            // delivery notification call, instead we have to fire it off
            // with a context result code instead
            Z7Result normalizedReceivedResult = receivedResult;
            
            // Conflict, stale and invalid codes are turned into OK before the data store sees
            // them. Only a detected conflict with a newer remote view causes a resend.
            if (receivedResult.equals(Z7Result.Z7_E_SYNC_CONFLICT_RESOLVED))
            {
              m_logger.info("Remote endpoint resolved conflict for item " + item.getId());
              normalizedReceivedResult = Z7Result.Z7_OK;
            }
            else if (receivedResult.equals(Z7Result.Z7_E_SYNC_CONFLICT_DETECTED))
            {              
              // Get the remote item that was returned with the conflict, if any
              Z7SyncItem conflictItem = resultItem.getRemoteItem();
              if (conflictItem != null)
              {
                // Get the associated map item
                Z7SyncMapItem mapItem = m_syncMap.getItem(item.getId());
                // For example, with our lrc at 3 and the conflict item's local count at 5, lrc
                // becomes 5, the log entry is reset and the change is sent again. Otherwise the
                // result is treated as delivered.
                if ((mapItem != null) &&
                    (mapItem.getRemoteChangeCount() < conflictItem.getLocalChangeCount()))
                {
                  // Update the remote change count to match the local change count of the item we received back as a conflict.
                  m_syncMap.itemRemotelyChanged(mapItem.getParentFolderId(), 
                          mapItem.getItemId(), 
                          mapItem.getNativeId(), 
                          mapItem.getLatestItem().m_changeKey,
                          conflictItem.getLocalChangeCount());
                  
                  // Since we're re-sending the item as the last actual update, we need
                  // to reset it in the transaction log or it will not actually be re-sent
                  m_txLog.resetForResendToRemote((short)0, mapItem.getItemId(), conflictItem.getLocalChangeCount());
                  
                  // Indicate that we'll be resending this change
                  bResendUpdate = true;
                  bResendsRequired = true;
                }
              }
              
              normalizedReceivedResult = Z7Result.Z7_OK;
            }
            else if (receivedResult.equals(Z7Result.Z7_E_SYNC_OLD_UDPATE))
            {
              m_logger.info("Remote endpoint received old update for item " + item.getId());
              normalizedReceivedResult = Z7Result.Z7_OK;
            }
            else if (receivedResult.equals(Z7Result.Z7_E_SYNC_INVALID_UPDATE))
            {
              m_logger.info("Remote endpoint received an invalid update for item  " + item.getId() + 
                  ".  We should really do something more such as force a full refresh.");
              normalizedReceivedResult = Z7Result.Z7_OK;
            }
            
            if (!bResendUpdate)
            {
              // Check for temporary failure and retry counts if needed
              Integer temporaryErrorCountInt = (Integer) m_temporaryErrorCount.remove(new Integer(item.getId()));              
              int temporaryErrorCount;
              if (temporaryErrorCountInt != null)                
              {                
                temporaryErrorCount = temporaryErrorCountInt.intValue();
              }                
              else                
              {                
                temporaryErrorCount = 0;
              }                
              
              if (Z7Result.Z7_FAILED(normalizedReceivedResult) && 
                  (temporaryErrorCount >= m_serviceInfo.getMaximumRetryCountForTemporaryFailures()))
              {
                m_logger.warn("Change for item " + item.getId() + " failed " + temporaryErrorCount + " times with a temporary error, considering it permanently failed.");
                normalizedReceivedResult = Z7Result.Z7_E_TOO_MANY_ATTEMPTS;                  
              }                
              
              // A true answer ends the change: it leaves the log and the map's pending state.
              // CONSUMED also records a remote prune one above the item's remote count, e.g. 4
              // gives 5; the short cast wraps past 32767.
              if (itemDataDeliveryNotification(item, normalizedReceivedResult))
              {              
                // Delete it from the TX Log if we were processing anything out of it
                if (syncPackage.getPackageType() == 2)
                {
                  m_txLog.removeChange((short)0, item, 0);
                }            
                
                m_syncMap.pendingChangeComplete(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                if (receivedResult.equals(Z7Result.Z7_S_CONSUMED))
                {
                  m_syncMap.itemRemotelyPruned(item.getId(),
                          (short)(item.getRemoteChangeCount() + 1));
                }
              }
              else if (Z7Result.Z7_FAILED(normalizedReceivedResult))
              {
                // Keep the change for a resend or drop it, depending on m_keepData
                if (syncPackage.getPackageType() == 2)
                {                            
                  // Only type 2 packages hold log entries. With m_keepData the entry returns to
                  // state 1 for a later push; otherwise the change is dropped from log and map.
                  // The package is then reported as partially successful.
                  if (m_keepData)
                  {
                    m_txLog.setState((short)0, item, 1, 0);
                  }
                  else
                  {              
                    m_txLog.removeChange((short)0, item, 0);
                    m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount (), item.getRemoteChangeCount ());
                  }
                  
                  packageDeliveryResult = Z7Result.Z7_S_PARTIAL_SUCCESS;
                }   
                
                // The item failed processing, increase its error count
                temporaryErrorCount++;                
                m_temporaryErrorCount.put(new Integer(item.getId()), new Integer(temporaryErrorCount));                  
              }
              else
              {
                // A success the data store has not accepted yet leaves the log entry in place for
                // a later result.
                m_logger.info("Remote endpoint processed item (" + item.getId() + ") successfully but " + 
                    "hasn't completed final processing of the item yet, deferring change removal until fully consumed");
              }              
            }                
          }
        }
        
        // Notify about the delivery of the package
        notifyObserverSyncPackageDeliveryNotification(syncPackage, packageDeliveryResult);
        m_dataStore.packageDataDeliveryNotification(syncPackage.getPackageType(), token, packageDeliveryResult);
        
        // Without m_keepData, the whole transaction log is cleared after any processed package
        // unless a resend is pending.
        if (!m_keepData && !bResendsRequired)
        {
          m_txLog.obliterate();
        }
      }
      // If there isn't a request package but there is a result package
      // we need to try to detect if it applies to us and process it
      // if so
      else if ((syncPackage == null) &&
          (resultsPackage != null))
      {
        // A result with no pending package is applied only when its remote count equals our
        // current local count, e.g. both 6. Only CONSUMED changes the log and map, with the prune
        // recorded at local count + 1.
        List resultList = resultsPackage.getItemResultList();
        
        int curItem = 0;
        int count = resultList.size();
        while (curItem < count)
        {
          Z7SyncItemResult resultItem = new Z7SyncItemResult((IntArrayMap)resultList.get(curItem++));
          if (resultItem != null)
          {
            Z7SyncMapItem mapItem = m_syncMap.getItem(resultItem.getId());
            if ((mapItem != null) && (mapItem.getLocalChangeCount() == resultItem.getRemoteChangeCount()))
            {
              // Notify the data store on the sync result
              itemDataDeliveryNotification (resultItem, resultItem.getResult());
              
              if (resultItem.getResult().equals(Z7Result.Z7_S_CONSUMED))
              {
                // Remove the entry from the TX Log
                m_txLog.removeChange((short)0, resultItem, 0);
                
                m_syncMap.pendingChangeComplete(resultItem.getId(), resultItem.getLocalChangeCount(), resultItem.getRemoteChangeCount());
                m_syncMap.itemRemotelyPruned(resultItem.getId(),
                        (short)(resultItem.getLocalChangeCount() + 1));
              }
            }
          }
        }               
      }
    
      // If a resend is required, we do it here
      if (bResendsRequired)
      {
        // The resend is forced with op 2 so the reset log entries go out.
        m_logger.info("Resending data to resolve received conflict notice");
        sendData(true, 2);
      }
    
      // Processed
      return true;
    }        
        
    return false;
  }

  public synchronized void sendFailed(Z7TransportAddress source, Object token, byte reasonCode)
  {
    // The token must be the Integer produced by sendCurPackage; any other type fails the cast with
    // ClassCastException.
    deliveryFailed((Integer)token, Z7Result.Z7_MAKE_TRANSPORT_NACK_ERROR(reasonCode));
  }

  public synchronized void sendTimedOut(Z7TransportAddress source, Object token)
  {
    // A timeout is handled like a transport failure, with a fixed error code.
    deliveryFailed((Integer)token, Z7Result.Z7_E_PACKET_TIMED_OUT);
  }
  
  /**
   * Notifies all registered observers that a sync package has been received.
   * @param syncPackage received Z7SyncPackage instance 
   */
  public synchronized void notifyObserverSyncPackageReceived(Z7SyncPackage syncPackage)
  {
    Z7SyncEventObserver eventObserver;
    // Observers are called while this instance is locked and the set is being iterated. Adding or
    // removing observers from inside a callback would make the HashSet iterator throw
    // ConcurrentModificationException.
    Iterator iter = m_syncEventObservers.iterator();
    
    // Iterate over all observers and notify them
    while (iter.hasNext())
    {
      eventObserver = (Z7SyncEventObserver)iter.next();
      eventObserver.syncPackageReceived(syncPackage);
    }
  }
  
  /**
   * Notifies all registered observers that the delivery result of the sync package is known (e.g. success, failure, receipt of an updated
   * package result, etc.)
   * @param syncPackage Z7SyncPackage instance the delivery of which is known
   * @param result Result of the sync package
   */
  public synchronized void notifyObserverSyncPackageDeliveryNotification(Z7SyncPackage syncPackage, Z7Result result)
  {
    Z7SyncEventObserver eventObserver;
    // The same rule applies here: observers must not change the observer set from inside this
    // callback.
    Iterator iter = m_syncEventObservers.iterator();
    
    // Iterate over all observers and notify them
    while (iter.hasNext())
    {
      eventObserver = (Z7SyncEventObserver)iter.next();
      eventObserver.syncPackageDeliveryNotification(syncPackage, result);
    }
  }
  
  /**
   * Sets whether or not the content handler should ignore local item updates that were
   * already processed by this layer while a transaction is pending.
   *
   * @param ignore True to ignore local updates, false to not ignore local updates.
   */
  public synchronized void setIgnoreLocalUpdatesIfAlreadyProcessed(boolean ignore)
  {
    m_ignoreLocalUpdatesIfAlreadyProcessed = ignore;
  }

  public synchronized int getHighestPriorityTransactionOp()
  {
    return m_highestPriorityTransactionOp;
  }
    
  /**
   * Returns the Z7TransportDeliveryObserver configured with the service, it will
   * be this instance if none specified 
   * @return Z7TransportDeliveryObserver for use with the instance
   */
  private synchronized Z7TransportDeliveryObserver getTransportDeliveryObserver()
  {
    // This falls back to the instance itself, which then receives sendSucceeded, sendFailed and
    // sendTimedOut.
    return (m_serviceInfo.getTransportDeliveryObserver () != null) ? 
        m_serviceInfo.getTransportDeliveryObserver () :
        (Z7TransportDeliveryObserver)this;        
  }
  
  /**
   * markContentsDeleted() takes in a folder ID from the sync map and marks
   * all contained items deleted, recursing into subfolders.  Failures are returned
   * but nothing is done to recover the state; items already marked stay marked.
   * @param folderId ID of the folder to mark descendants deleted
   * @param isChangeLocal True if the change occurred locally, false if remote.   Determines 
   * which update calls are made to the sync map (itemDeleted vs. itemRemotelyDeleted)
   * @return Z7Result The result of the operation.  If there were any failures it will be returned.
   */
  private synchronized Z7Result markContentsDeleted(int folderId, boolean isChangeLocal)
  {  
    int failureCount = 0;
    
    Z7Result result = Z7Result.Z7_OK;
    
    // Create two separate lists, one for items and one for folders.  We delete the items that
    // aren't folders first, and then we delete the folders
    List subfoldersToDelete = new ArrayList();
    // Ids are collected before any change, so the map is not modified while its iterator is in
    // use.
    List itemsToDelete = new ArrayList();
    
    Iterator items = m_syncMap.getMapIterator();
    while (items.hasNext())
    {
      Z7SyncMapItem item = (Z7SyncMapItem)items.next();
      if (!item.isRemoved() && (item.getParentFolderId() == folderId))
      {
        if (item.getDataType() == 1)
        {
          subfoldersToDelete.add(new Integer(item.getItemId()));
        }
        else 
        {
          itemsToDelete.add(new Integer(item.getItemId()));
        }        
      }      
    }
    
    // Items are marked before subfolders. A subfolder is marked only after all of its own contents
    // succeeded, and the last failure is returned.
    if (!itemsToDelete.isEmpty())
    {
      Iterator it = itemsToDelete.iterator();
      while (it.hasNext())
      {
        Integer itemId = (Integer)it.next();
        
        // Mark the item as deleted
        Z7Result deleteResult;
        if (isChangeLocal)
        {
          deleteResult = m_syncMap.itemDeleted(itemId.intValue());
        }
        else
        {
          // The remote variant reuses each child's own remote change count rather than a new one.
          Z7SyncMapItem mapItem = m_syncMap.getItem(itemId.intValue());
          deleteResult = m_syncMap.itemRemotelyDeleted(itemId.intValue(), mapItem.getRemoteChangeCount());
        }
        if (Z7Result.Z7_FAILED(deleteResult))
        {
          failureCount++;
          result = deleteResult;
        }
      }
    }  

    if (!subfoldersToDelete.isEmpty())
    {
      Iterator it = subfoldersToDelete.iterator();
      while (it.hasNext())
      {
        Integer itemId = (Integer)it.next();        
        Z7Result deleteResult = markContentsDeleted(itemId.intValue(), isChangeLocal);
        
        if (!Z7Result.Z7_FAILED(deleteResult))
        {
          // Mark the item as deleted
          if (isChangeLocal)
          {
            deleteResult = m_syncMap.itemDeleted(itemId.intValue());
          }
          else
          {
            Z7SyncMapItem mapItem = m_syncMap.getItem(itemId.intValue());
            deleteResult = m_syncMap.itemRemotelyDeleted(itemId.intValue(), mapItem.getRemoteChangeCount());
          }
        }
        if (Z7Result.Z7_FAILED(deleteResult))
        {
          failureCount++;
          result = deleteResult;
        }
      }        
    }
    
    if (Z7Result.Z7_FAILED(result) && m_logger.isInfoEnabled())
    {
      m_logger.info ("Folder [id=" + folderId + "] delete operation failed with " + 
          failureCount + " failures; latest failure is: " + result);
    }
    
    return result;
  }
  
  /**
   * markContentsPruned() takes in a folder ID from the sync map and marks
   * all contained non-folder items pruned.  Failures are returned but nothing is
   * done to recover the state; items already marked stay marked.
   * @param folderId ID of the folder to mark descendants pruned.
   * @return Z7Result The result of the operation.  If there were any failures it will be returned.
   */
  private synchronized Z7Result markContentsPruned(int folderId)
  {
    int failureCount = 0;
    
    Z7Result result = Z7Result.Z7_OK;
    Iterator items = m_syncMap.getMapIterator();
    while (items.hasNext())
    {
      Z7SyncMapItem item = (Z7SyncMapItem)items.next();
      // Only direct children are visited, so items inside subfolders are never reached.
      if (!item.isRemoved() && (item.getParentFolderId() == folderId))
      {      
        // Mark the item as pruned, subfolders are left as they are
        if (item.getDataType() != 1)
        {
          Z7Result itemPrunedResult = m_syncMap.itemPruned(item.getItemId(), true);
          if (Z7Result.Z7_FAILED(itemPrunedResult))
          {
            result = itemPrunedResult;
            failureCount++;
          }
        }
      }      
    }
        
    if (Z7Result.Z7_FAILED(result) && m_logger.isInfoEnabled())
    {
      m_logger.info ("Folder [id=" + folderId + "] prune operation failed with " + 
          failureCount + " failures; latest failure is: " + result);
    }
    
    return result;
  }
  
  /**
   * Clears all pending changes from the transaction log.
   */
  public synchronized void clearPendingChanges()
  {
    m_txLog.obliterate();
  }
  
  /**
   * Process a purge folder contents request that was sent from the remote endpoint
   * @param syncPackage Received request package
   */
  public synchronized Z7Result processPurgeFolderContentsRequest (Object token, Z7SyncPackage syncPackage)             
  { 
    int numberOfItems = 0;
    if (syncPackage.getItemList() != null)
      numberOfItems = syncPackage.getItemList().size();
    
    m_logger.info ("Received purge request containing " + numberOfItems + " items");

    // The response is answered with the request's token and sent directly, bypassing
    // sendCurPackage and m_pendingPackages.
    Z7SyncPackage responsePackage = new Z7SyncPackage(this, (short)11,
        3, m_syncMap.getDataStoreChangeCount());
    responsePackage.setToken (token);

    // There is one result per requested folder, keyed by the folder's sync id with data type 1,
    // whether the purge succeeded or failed.
    for (int i = 0; i < numberOfItems ; i++)
    {
      // Get the item from the list and its ID
      int folderIdentifier = (new Z7SyncItem((IntArrayMap)syncPackage.getItemList().get(i))).getId();
   
      m_logger.info ("Processing purge request for folder " + folderIdentifier);
      Z7SyncFolderIdentifier[] nativeFolderIdentifier = new Z7SyncFolderIdentifier[1];
      Z7Result nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(folderIdentifier, nativeFolderIdentifier);
    
      if (Z7Result.Z7_FAILED (nResult))
      {
        m_logger.error ("Failed to purge folder " + folderIdentifier + ", retrieving native id failed: " + nResult);
        Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
        resultItem.setId(folderIdentifier);
        resultItem.setDataType((short)1);
        responsePackage.addItem (resultItem);
      }
      else
      {
        nResult = m_dataStore.purgeFolderContents(nativeFolderIdentifier[0]);      

        if (Z7Result.Z7_FAILED (nResult))
        {
          m_logger.error ("Failed to purge folder " + folderIdentifier + ", data store returned an error: " + nResult);
          Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
          resultItem.setId(folderIdentifier);
          resultItem.setDataType((short)1);
          responsePackage.addItem (resultItem);
        }
        else
        {
          // Mark the contents of the folder deleted in the sync map
          m_logger.info ("Folder " + folderIdentifier + " was successfully purged, removing items from sync map");
          // After a successful purge, only the folder's direct non-folder children are marked
          // deleted in the map. Nothing is logged for the remote.
          Iterator items = m_syncMap.getMapIterator();
          while (items.hasNext())
          {
            Z7SyncMapItem item = (Z7SyncMapItem)items.next();
            if (!item.isRemoved() && (item.getParentFolderId() == folderIdentifier))
            {      
              // Mark the item as deleted
              if (item.getDataType() != 1)
              {
                m_syncMap.itemDeleted(item.getItemId());
              }
            }      
          }
          Z7SyncItemResult resultItem = new Z7SyncItemResult(nResult);
          resultItem.setId(folderIdentifier);
          resultItem.setDataType((short)1);
          responsePackage.addItem (resultItem);          
        }
      }
    }
   
    // Send it back at this time
    return  m_serviceInfo.getTransport().sendResponse(
        m_serviceInfo.getLocalInstanceId(),
        m_serviceInfo.getDestinationAddress(),
        m_serviceInfo.getServiceContentInfo().getContentId(),             
        responsePackage.getPackageType(),
        responsePackage,                                                   
        responsePackage.getToken(),
        false, (byte)1, false);       
   }
   
   
   public synchronized void processPurgeFolderContentsResponse (Object token, Z7SyncPackage syncPackage)
   {
    // The pending request is removed, so a later failure callback for the same token finds no
    // package.
    Z7SyncPackage zsp = (Z7SyncPackage) m_pendingPackages.remove (token);

    int numberOfItems = 0;
    if (syncPackage.getItemList() != null)
      numberOfItems = syncPackage.getItemList().size();
    
    m_logger.info("Received purge response containing " + numberOfItems + " items");
    
    for (int i = 0; i < numberOfItems ; i++)
    {
      Z7SyncItemResult resultItem = new Z7SyncItemResult ((IntArrayMap)syncPackage.getItemList().get(i));
      int folderIdentifier = resultItem.getId();
      Z7Result result = resultItem.getResult();
      
      m_logger.info ("Received response to purge request for folder " + folderIdentifier + ", result: " + result);
      
      Z7SyncFolderIdentifier[] nativeFolderIdentifier = new Z7SyncFolderIdentifier[1];
      Z7Result nResult = m_syncMap.getNativeFolderIdFromSyncFolderId(folderIdentifier, nativeFolderIdentifier);
    
      if (Z7Result.Z7_FAILED(nResult))
      {
        m_logger.error("Failed to process response for purge folder request for folder " + folderIdentifier + ", retrieving native id failed: " + nResult);
      }
      else
      {
        // Update sync map to remove the contents of the folder
        Iterator items = m_syncMap.getMapIterator();
        while (items.hasNext())
        {
          Z7SyncMapItem item = (Z7SyncMapItem)items.next();
          if (!item.isRemoved() && (item.getParentFolderId() == folderIdentifier))
          {      
            // Mark the item as deleted
            if (item.getDataType() != 1)
            {
              m_syncMap.itemDeleted(item.getItemId());
            }
          }      
        }
        
        m_dataStore.remotePurgeFolderContentsCompleted(nativeFolderIdentifier[0], result);
      }
    }
  }
  
  /**
   * Return the pending package
   * @param token The token that the package was sent with. If no token was provided, this value may be null.
   * @return The pending package or null
   */
  public synchronized Z7SyncPackage getPendingPackage (Object token)
  {
    // A null token has no pending package.
    return (token != null) ? (Z7SyncPackage) m_pendingPackages.get(token) : null;
  }

  public boolean doesItemExist(Z7SyncItemIdentifier nativeId)
  {
    // The item is looked up by native id.
    return m_syncMap.getItem(nativeId) != null;
  }      
}
