package com.pelvitec.sync;

import com.pelvitec.token.Result;

/**
 * Operations mostly report a Result. deleteItem and applyChangeKey instead return a per-item
 * SyncItemResult.
 */
public interface SyncService {

    public boolean setAvailable(boolean available);

    public Result setPersistent(boolean persistent);

    public void clear();

    public int getStatus();

    public Result optimize();

    public Result clearStore();

    public int getItemCount();

    public SyncCommands getCommands();

    public Result addItem(SyncItem item, ItemKey key, ChangeKeySerializer ckSerializer, ItemKey parentKey,
            SyncItemData itemData, int flag);

    public Result updateItem(SyncItem item, ItemKey key, ChangeKeySerializer ckSerializer, ItemKey parentKey,
            SyncItemData itemData, int flag);

    public Result setItemFlag(SyncItem item, ItemKey key, short flag);

    public Result updateKey(SyncItem syncItem, ItemKey next);

    public void releasePackage(Object object, SyncPackage sp);

    public boolean canProcess(Object object, SyncPackage sp);

    public SyncServiceInfo getServiceInfo();

    public SyncMap getSyncMap();

    public Result processPackage(Object object, SyncPackage sp);

    public void notifyListeners(SyncPackage sp);

    public boolean hasPendingTransactions();

    public TransactionLog getDeliveryLog();

    public SyncItemResult deleteItem(Object object, SyncItem2 item);

    public SyncItemResult applyChangeKey(Object o, SyncItem2 symailItem, SyncItem3 changeKeyItem);

    /**
     * A session id of -1 is the call on which SyncContentHandler counts the received package
     * before delegating.
     */
    public Result beginTransaction(int sessionId);

    public Result commitTransaction();

    public Result cancel();

    public void setRowLimit(int rowLimit);
}
