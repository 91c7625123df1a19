package com.pelvitec.sync;

import com.pelvitec.token.Result;

/**
 * Item operations grouped by beginCommands; commitCommands and rollbackCommands are the two ways
 * to end a group.
 */
public interface SyncCommands {
    public Result beginCommands();

    public Result commitCommands();

    public Result rollbackCommands();

    public Result addItemsByName(SyncItem targetProperty, String value, SyncItemData deliveryStatus,
            ItemKey[] items, ChangeKeySerializer[] changeKeys);

    public Result updateCategory(String category, TextItem deliveryStatus, SyncItem[] curProperties,
            SyncItem[] newProperties, ChangeKeySerializer[] changeKeys);

    public Result updateGroup(SyncItem targetProperty, TextItem group, SyncItem[] newProperties,
            SyncItem[] arg3, ChangeKeySerializer[] changeKeys);

    public Result removeCategory(String category);

    public Result deleteItems(int operation, SyncItem[] items);

    public Result addToGroup(SyncItem targetProperty, TextItem group, SyncItem[] newProperties,
            ChangeKeySerializer[] changeKeys);

    public Result setRecipients(SyncItem targetProperty, int[] recipientIds);

    public Result addMessages(SyncItem recipient, TextItem[] messageItems);

    public Result sendItem(SyncItem message);

    public Result applyChanges(SyncItem targetProperty, ItemKey itemKey, SyncItemData[] changes,
            SyncItemData todoItem);

    public Result setChanges(SyncItem targetProperty, ItemKey itemKey, SyncItemData[] changes);

    public Result setComplete(SyncItem task, ItemKey changedItem, boolean isComplete);

    public Result setNameFlag(SyncItem targetProperty, String name, boolean enabled);

    public Result addKeys(SyncItem targetProperty, SyncItemData data, ItemKey[] keys);

    public Result addKeysWithChanges(SyncItem targetProperty, SyncItemData data, ItemKey[] keys,
            ChangeKeySerializer[] changeKeys);

    public Result moveEntry(SyncItem targetProperty, ItemKey entryKey, SyncItemData data,
            SyncItem target, ItemKey[] keys, ChangeKeySerializer[] changeKeys);

    public Result replaceEntry(SyncItem targetProperty, ItemKey entryKey, SyncItemData data,
            ItemKey[] oldKeys, ChangeKeySerializer[] oldChangeKeys, ItemKey[] newKeys,
            ChangeKeySerializer[] newChangeKeys);

    public Result mergeData(SyncItemData first, SyncItemData second, SyncItemData[] others);

    /**
     * These callbacks, down to afterLastSyncWithResult, return nothing, so a failure cannot be
     * reported through them.
     */
    public void onItemResult(SyncItem targetProperty, Result result);

    public void afterLastSync(short targetProperty, Object result);

    public void afterLastSyncWithResult(short targetProperty, Object result, Result rs);

    /**
     * Unlike the other item operations, this answers with a boolean rather than a Result.
     */
    public boolean handleItemResult(SyncItem targetProperty, ItemKey entryKey, SyncItem2 symailItem, Result result);

    public Result updateEntry(SyncItem targetProperty, ItemKey entryKey, SyncItemData currentOwner,
            ItemKey[] receipentKeys, ChangeKeySerializer[] currentAttendees);

    public Result removeChanges(SyncItem targetProperty, ItemKey entryKey, SyncItemData[] changeKey,
            SyncItemData unregisterFilter);

    /**
     * Also answers with a boolean rather than a Result.
     */
    public boolean registerEntry(SyncItem targetProperty, ItemKey entryKey, ChangeKeySerializer gal, SyncItem2 registerFilter);

    public Result refreshItem(SyncItem targetProperty);

    public Result addSyncItem(SyncItem2 item);
}
