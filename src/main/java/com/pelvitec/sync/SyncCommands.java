/*
 * Declares the data-store operations that SyncService.getDataStore returns, each reporting its
 * outcome as a Result except the notification and decision methods. Folders are addressed either
 * by a SyncItem or by a sync key string. Items are addressed by an ItemKey within a folder or by a
 * sync key, so update and delete each have both addressing paths. The notify methods and
 * registerBatch return nothing, while handleFailure and acceptChange answer true or false for one
 * item and its change.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;

public interface SyncCommands {
    public Result prepare();

    public Result getStatus();

    public Result reset();

    /**
     * Takes a folder plus a sync key string, whereas updateItem takes an ItemKey and can also name
     * a new folder.
     */
    public Result updateItemByKey(SyncItem folder, String syncKey, SyncItemData data,
            ItemKey[] itemKeys, ChangeKeySerializer[] changeKeys);

    public Result updateFolderByKey(String syncKey, TextItem data, SyncItem[] parentFolder,
            SyncItem[] folderKeys, ChangeKeySerializer[] changeKeys);

    public Result updateFolder(SyncItem folder, TextItem data, SyncItem[] newParentFolder,
            SyncItem[] folderKeys, ChangeKeySerializer[] changeKeys);

    public Result deleteFolderByKey(String syncKey);

    public Result completeOperation(int operation, SyncItem[] items);

    public Result addFolder(SyncItem parentFolder, TextItem data, SyncItem[] newFolder,
            ChangeKeySerializer[] changeKeys);

    public Result queryFolder(SyncItem folder, int[] recipientIds);

    public Result setFolderProperties(SyncItem folder, TextItem[] items);

    public Result deleteFolder(SyncItem folder);

    public Result getRequestedItemData(SyncItem folder, ItemKey itemKey, SyncItemData[] itemData,
            SyncItemData requestedData);

    public Result getItemData(SyncItem folder, ItemKey itemKey, SyncItemData[] itemData);

    public Result deleteItem(SyncItem folder, ItemKey itemKey, boolean shouldDelete);

    public Result deleteItemByKey(SyncItem folder, String syncKey, boolean shouldDelete);

    public Result findDuplicate(SyncItem folder, SyncItemData data, ItemKey[] keys);

    public Result addItem(SyncItem folder, SyncItemData data, ItemKey[] keys,
            ChangeKeySerializer[] changeKeys);

    public Result updateItem(SyncItem folder, ItemKey entryKey, SyncItemData data,
            SyncItem newFolder, ItemKey[] keys, ChangeKeySerializer[] changeKeys);

    /**
     * Receives the old keys and change keys and the new ones as separate arrays.
     */
    public Result replaceItem(SyncItem folder, ItemKey entryKey, SyncItemData data,
            ItemKey[] oldKeys, ChangeKeySerializer[] oldChangeKeys, ItemKey[] newKeys,
            ChangeKeySerializer[] newChangeKeys);

    public Result mergeItemData(SyncItemData first, SyncItemData second, SyncItemData[] merged);

    public void notifyFolderResult(SyncItem folder, Result result);

    public void registerBatch(short packageType, Object batchKey);

    public void notifyDeliveryResult(short packageType, Object batchKey, Result result);

    /**
     * Receives the failing Result together with the folder, entry key and item it concerns.
     */
    public boolean handleFailure(SyncItem folder, ItemKey entryKey, SyncItem2 item, Result result);

    public Result applyRemoteUpdate(SyncItem folder, ItemKey entryKey, SyncItemData data,
            ItemKey[] itemKeys, ChangeKeySerializer[] changeKeys);

    public Result loadItemData(SyncItem folder, ItemKey entryKey, SyncItemData[] itemData,
            SyncItemData requestedData);

    public boolean acceptChange(SyncItem folder, ItemKey entryKey, ChangeKeySerializer changeKey, SyncItem2 item);

    public Result purgeFolder(SyncItem folder);

    public Result validateItem(SyncItem2 item);
}
