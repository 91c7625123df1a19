/*
 * Declares a sync service's operations: beginning and committing transactions, local and sent item
 * updates, purge and acknowledgement handling for received packages, resend counting, and access
 * to its data store, sync map, delivery log and service info. The two default methods do nothing,
 * so implementers override them only to track incoming item counts or package completion.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;

public interface SyncService {

    public boolean sendChanges(boolean available);

    public Result endTransaction(boolean persistent);

    public void flushLog();

    public int getSyncType();

    public Result checkStatus();

    public Result clearState();

    public int getResendCount();

    public SyncCommands getDataStore();

    public Result updateItemLocal(SyncItem item, ItemKey key, ChangeKeySerializer ckSerializer, ItemKey parentKey,
            SyncItemData itemData, int flag);

    public Result updateItem(SyncItem item, ItemKey key, ChangeKeySerializer ckSerializer, ItemKey parentKey,
            SyncItemData itemData, int flag);

    public Result pruneItem(SyncItem item, ItemKey key, short flag);

    public Result deleteItem(SyncItem syncItem, ItemKey next);

    public void handlePurgeResponse(Object object, SyncPackage sp);

    public boolean handleAck(Object object, SyncPackage sp);

    public SyncServiceInfo getServiceInfo();

    public SyncMap getSyncMap();

    public Result handlePurgeRequest(Object object, SyncPackage sp);

    public void notifyListeners(SyncPackage sp);

    public boolean hasPendingTransactions();

    public TransactionLog getDeliveryLog();

    /**
     * Returns a per-item result rather than a Result, like processExistingItemChange, which also
     * takes the matching map entry.
     */
    public SyncItemResult handleReceivedItem(Object object, SyncItem2 item);

    public SyncItemResult processExistingItemChange(Object o, SyncItem2 symailItem, SyncMapItem changeKeyItem);

    public Result beginTransaction(int sessionId);

    public Result commitTransaction();

    public Result startSync();

    public void decrementResendCount(int rowLimit);

    /** Called before a received package's items are processed, with -1 when the count is not known. */
    public default void setIncomingItemCount(int count) {
    }

    /** Called once all items of a received package are processed. */
    public default void onPackageProcessed() {
    }
}
