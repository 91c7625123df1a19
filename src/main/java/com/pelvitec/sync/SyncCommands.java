package com.pelvitec.sync;

import com.pelvitec.token.Result;

/**
 * Item operations grouped by beginCommands; commitCommands and rollbackCommands are the two ways
 * to end a group.
 */
public interface SyncCommands {
    public Result prepare();

    public Result getStatus();

    public Result reset();

    public Result updateItemByKey(SyncItem targetProperty, String value, SyncItemData deliveryStatus,
            ItemKey[] items, ChangeKeySerializer[] changeKeys);

    public Result updateFolderByKey(String category, TextItem deliveryStatus, SyncItem[] curProperties,
            SyncItem[] newProperties, ChangeKeySerializer[] changeKeys);

    public Result updateFolder(SyncItem targetProperty, TextItem group, SyncItem[] newProperties,
            SyncItem[] arg3, ChangeKeySerializer[] changeKeys);

    public Result deleteFolderByKey(String category);

    public Result completeOperation(int operation, SyncItem[] items);

    public Result addFolder(SyncItem targetProperty, TextItem group, SyncItem[] newProperties,
            ChangeKeySerializer[] changeKeys);

    public Result queryFolder(SyncItem targetProperty, int[] recipientIds);

    public Result setFolderProperties(SyncItem recipient, TextItem[] messageItems);

    public Result deleteFolder(SyncItem message);

    public Result getRequestedItemData(SyncItem targetProperty, ItemKey itemKey, SyncItemData[] changes,
            SyncItemData todoItem);

    public Result getItemData(SyncItem targetProperty, ItemKey itemKey, SyncItemData[] changes);

    public Result deleteItem(SyncItem task, ItemKey changedItem, boolean isComplete);

    public Result deleteItemByKey(SyncItem targetProperty, String name, boolean enabled);

    public Result findDuplicate(SyncItem targetProperty, SyncItemData data, ItemKey[] keys);

    public Result addItem(SyncItem targetProperty, SyncItemData data, ItemKey[] keys,
            ChangeKeySerializer[] changeKeys);

    public Result updateItem(SyncItem targetProperty, ItemKey entryKey, SyncItemData data,
            SyncItem target, ItemKey[] keys, ChangeKeySerializer[] changeKeys);

    public Result replaceItem(SyncItem targetProperty, ItemKey entryKey, SyncItemData data,
            ItemKey[] oldKeys, ChangeKeySerializer[] oldChangeKeys, ItemKey[] newKeys,
            ChangeKeySerializer[] newChangeKeys);

    public Result mergeItemData(SyncItemData first, SyncItemData second, SyncItemData[] others);

    /**
     * These callbacks, down to afterLastSyncWithResult, return nothing, so a failure cannot be
     * reported through them.
     */
    public void notifyFolderResult(SyncItem targetProperty, Result result);

    public void registerBatch(short targetProperty, Object result);

    public void notifyDeliveryResult(short targetProperty, Object result, Result rs);

    /**
     * Unlike the other item operations, this answers with a boolean rather than a Result.
     */
    public boolean handleFailure(SyncItem targetProperty, ItemKey entryKey, SyncItem2 symailItem, Result result);

    public Result applyRemoteUpdate(SyncItem targetProperty, ItemKey entryKey, SyncItemData currentOwner,
            ItemKey[] receipentKeys, ChangeKeySerializer[] currentAttendees);

    public Result loadItemData(SyncItem targetProperty, ItemKey entryKey, SyncItemData[] changeKey,
            SyncItemData unregisterFilter);

    /**
     * Also answers with a boolean rather than a Result.
     */
    public boolean acceptChange(SyncItem targetProperty, ItemKey entryKey, ChangeKeySerializer gal, SyncItem2 registerFilter);

    public Result purgeFolder(SyncItem targetProperty);

    public Result validateItem(SyncItem2 item);
}
