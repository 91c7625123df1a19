/*
 * Declares the operations of a sync content handler. They give access to its sync map,
 * transactional store, data store and transaction log, and register and remove event observers.
 * Other methods take in received items, item results, conflicts and folder purges, and report
 * local item and folder changes. Further methods send packages, item results and data. Begin/end
 * method pairs open and close sync transactions and change batches. The send flag constants are
 * single bits that can be OR-ed together, as the combined constant shows.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.List;

/**
 * Interface for the sync content handler helper.
 * 
 */
public interface Z7SyncContentHandler {

    /**
     * Each flag is a distinct power of two, so every flag has its own bit and a combined value can
     * be tested against each flag with AND.
     */
    int Z7_SYNC_SEND_FLAG_NONE = 0x00;
    int Z7_SYNC_SEND_FLAG_IGNORE_EMPTY_CHANGELIST = 0x01;
    int Z7_SYNC_SEND_FLAG_FORCE = 0x02;
    int Z7_SYNC_SEND_FLAG_SEND_IF_DIFFERENT = 0x04;

    /**
     * Combines the force and send-if-different bits: 0x02 | 0x04 gives 0x06, and NONE (0x00) sets
     * no bits.
     */
    int Z7_SYNC_SEND_FORCE_IF_DIFFERENT = (Z7_SYNC_SEND_FLAG_FORCE | Z7_SYNC_SEND_FLAG_SEND_IF_DIFFERENT) ;
    
    
    int getHandlerType();
    
    Z7SyncServiceInfo getServiceInfo();

    Z7SyncMap getSyncMap();
    
    Z7TransactionalStore getTxMapStore();
    
    int getPendingPackagesWaitingForAckCount();
    
    Z7SyncDataStore getDataStore();

    Z7SyncTxLog getTxLog();
    
    Z7Result addSyncEventObserver(Z7SyncEventObserver observer);

    Z7Result removeSyncEventObserver(Z7SyncEventObserver observer);

    Z7Result beginSyncTransaction(int transactionOp);

    Z7Result endSyncTransaction(boolean aborted);

    boolean isTransactionPending();

    void setIgnoreLocalUpdatesIfAlreadyProcessed(boolean enable);

    Z7SyncPackage getPendingPackage(Object protocol);

    boolean hasOrSentData();

    int getHighestPriorityTransactionOp();

    void notifyObserverSyncPackageReceived(Z7SyncPackage packageIn);

    Z7Result beginChangeBatch(int packageStamp, Z7SyncFolderIdentifier folderId);

    Z7Result endChangeBatch();

    Z7SyncItemResult processReceivedItem(Object protocol, Z7SyncItem itemIn);
    
    Z7SyncItemResult processReceivedItemRequest(Object protocol, Z7SyncItem itemIn);

    Z7SyncItemResult processReceivedItemResponse(Object protocol, Z7SyncItem itemIn);

    boolean processReceivedItemResults(Object protocol, Z7SyncPackage packageIn);

    Z7SyncItemResult processReceivedItemChange(Object protocol, Z7SyncItem itemIn);

    Z7SyncItemResult processReceivedItemChangeForNewItem(Object protocol, Z7SyncItem itemIn);

    Z7SyncItemResult processReceivedItemChangeForExistingItem(Object protocol, Z7SyncItem itemIn, Z7SyncMapItem smi);

    /**
     * resBool and rcvBool are arrays, so an implementation can write boolean results back to the
     * caller through them in addition to the returned item result.
     */
    Z7SyncItemResult processReceivedConflict(Z7SyncItem remoteItem, Z7SyncMapItem localItemMap, boolean resBool[], boolean rcvBool[]);

    Z7Result itemChanged(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier parentId, Z7SyncItemData itemData, int index);

    Z7Result getRemoteItemData(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemData itemData);    
    
    Z7Result itemAdded(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier parentId, Z7SyncItemData itemData, int index);

    Z7Result itemDeleted(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId);

    Z7Result itemPruned(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, short reason);

    Z7Result queuedUpdateFinished(Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey prevChangeKey, Z7SyncItemIdentifier parentId, Z7Result res);

    Z7Result folderChanged(Z7SyncFolderIdentifier folderId, Z7SyncFolderIdentifier parentId, Z7SyncItemChangeKey changeKey, Z7SyncFolderIdentifier prevParentId, Z7Folder folder);

    Z7Result folderDeleted(Z7SyncFolderIdentifier folderId);

    void processPurgeFolderContentsResponse(Object protocol, Z7SyncPackage packageIn);

    Z7Result processPurgeFolderContentsRequest(Object protocol, Z7SyncPackage packageIn);    
    
    void decreaseCurChangeBatchSizeEst(int decreaseChange);

    int getCurChangeBatchSizeEst();

    Z7Result sendCheckForUpdatesResponse();

    Z7Result getRemoteAttachment(Z7SyncFolderIdentifier folderId,  Z7SyncItemIdentifier itemId, int attachmentType, String attachmentName, int batchSize, int offset, int mode, int chunkSize);

    /**
     * results is an array parameter, so an implementation can fill its slots for the caller while
     * also returning a boolean.
     */
    boolean sendCurPackage(Z7Result results[], int aflags, int sizeLimit);

    boolean sendPendingChanges(boolean inBatch);

    /**
     * results is an array of raw lists with one list per slot. The raw type places no limit on the
     * element type.
     */
    boolean sendSyncItemResults(Object protocol, List results[]);

    Z7Result sendAllCurPackageData(int aflags, int sizeLimit);

    Z7Result sendAllSyncItemResultsIfNeeded(Object protocol, int aflags, List results[]);

    Z7Result sendData(boolean finalDataSet, int aflags);

    /**
     * This overload takes no flags argument, so which flags apply is left to the implementation,
     * unlike the two-argument form above.
     */
    Z7Result sendData(boolean finalDataSet);

    Z7Result sendPurgeFolderContents(Z7SyncFolderIdentifier folderId);

    /**
     * endSyncTransaction is also declared with an aborted argument. This overload has none, so
     * callers choose between them by whether they report an abort.
     */
    Z7Result endSyncTransaction();

    void clearPendingChanges();

    void flagSyncPackageForPartialPoll();

    boolean doesItemExist(Z7SyncItemIdentifier itemId);

    Z7Result deleteUnprocessedItems(Z7SyncFolderIdentifier folderId);

    Z7Result checkForUpdates();

    Z7Result sendFullItemRefreshResponse();

    /**
     * The package size is passed as its own argument next to the input stream rather than being
     * worked out from the stream.
     */
    Z7Result processData(Object protocol, InputStream data, int packageSize);
    
    Z7Result requestFullItemRefresh();

}
