/*
 * Keeps the device contacts database and a sync folder in step in both directions. The constructor
 * registers an observer on raw contacts, and each change it reports reaches rebuildSyncCache. That
 * method posts at most one delayed HANDLE_CONTACT_CHANGE task while the pending flag is set.
 * syncDirtyContacts clears the flag and pushes dirty or deleted groups and then contacts into data
 * store 258, clearing their dirty marks. Add, update, delete and fetch requests from the sync side
 * go through the session's contact manager, while key-based folder and lookup operations answer
 * NOT_SUPPORTED.
 */
package com.pelvitec.Z7.service.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ContactManagerCore;
import com.pelvitec.contact.ContactRef;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.token.Result;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ContactKey;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.LookupEntry;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.TextItem;

/**
 * Client sync data store which updates the contact database.
 */
public class ContactSyncStore extends SyncDataStore {
    private ContentResolver resolver;
    private ContentObserver observer;
    /**
     * True while a change task is queued and cleared only by syncDirtyContacts, so a burst of
     * observer callbacks within the delay collapses into one task.
     */
    private boolean pending = false;

    public ContactSyncStore(ClientContext ctx, AccountDataCache c) {
        super(ctx, c, (short) 258);
        observer = new ContactChangeObserver(this, ctx.getMessageHandler());
        resolver = ctx.getContext().getContentResolver();
        // With notifyForDescendants false, only notifications posted on the raw-contacts URI
        // itself or its ancestors reach the observer, not those posted for a single row's URI.
        resolver.registerContentObserver(RawContacts.CONTENT_URI, false, observer);
        // Queues an initial scan so rows that were already dirty before the observer was
        // registered are also picked up.
        rebuildSyncCache();
    }

    // Schedules a delayed contact change task unless one is already pending.
    final void rebuildSyncCache() {
        if (!pending) {
            pending = true;
            SDTask task = new SDTask(SdTaskType.HANDLE_CONTACT_CHANGE, folder);
            task.setFlags(0);
            // The delay is 10000 ms, so a change waits about ten seconds before it is handled, and
            // further changes in that window add no task.
            folder.getSession().getTaskManager().postDelayed(task, 10000L);
        }
    }

    @Override
    public void onFlush() {
        // Detaches the observer registered in the constructor, so later content changes no longer
        // reach rebuildSyncCache.
        resolver.unregisterContentObserver(observer);
    }

    public void syncDirtyContacts() {
        Z7Logger.finest("Z7ClientContactSyncDataStore", "handleContactChange");
        // Cleared before scanning so that changes arriving while this scan runs schedule a fresh
        // task instead of being absorbed by the finished one.
        pending = false;
        syncDirtyGroups();

        String[] projection = new String[] {RawContacts._ID, RawContacts.DIRTY, RawContacts.DELETED};
        Z7Logger.finest("Z7ClientContactSyncDataStore", "searching for dirty contacts for account " + folder.getAccount());
        // Selects only rows of this folder's account that are marked dirty or deleted; a null
        // cursor means nothing is processed.
        Cursor c = resolver.query(RawContacts.CONTENT_URI,
                projection, "(dirty=1 OR deleted=1) AND account_name=? AND account_type=?",
                new String[] {folder.getAccount().name, folder.getAccount().type}, null);
        if (c != null) {
            Z7Logger.finest("Z7ClientContactSyncDataStore", "dirty contacts: " + c.getCount());
            try {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(0);
                        int dirty = c.getInt(1);
                        int deleted = c.getInt(2);
                        SyncItemIdentifier itemId = new SyncItemIdentifier(id, folder.accountId);
                        // Deletion is checked first, so a row that is both deleted and dirty is
                        // removed rather than updated.
                        if (deleted != 0) {
                            Z7Logger.info("Z7ClientContactSyncDataStore",
                                    "Contact " + id + " is marked as deleted");
                            folder.getDataStore((short) 258).deleteItem(null, itemId);
                            syncSession.getContactManager().deleteContact(String.valueOf(id));
                        } else if (dirty != 0){
                            Z7Logger.info("Z7ClientContactSyncDataStore",
                                    "Contact " + id + " is marked as dirty");
                            ContactRecord record = syncSession.getContactManager().getContact(String.valueOf(id),
                                    accountId);
                            // The change key is computed from the record just read and stored
                            // alongside it in data store 258.
                            ContactKey key = new ContactKey(ContactManagerCore.changeKeyOf(record));
                            folder.getDataStore((short) 258).updateItem(null, itemId,
                                    key, null, record, 0);

                            // DIRTY is cleared only after the store update, so an exception before
                            // this point leaves the row dirty and it is picked up again by the
                            // next scan.
                            ContentValues values = new ContentValues();
                            values.put(RawContacts.DIRTY, false);
                            resolver.update(ContactManagerCore.syncAdapterUri(RawContacts.CONTENT_URI, false),
                                    values, RawContacts._ID + "=" + id, null);
                        }
                    } while(c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Runs the same scan as syncDirtyContacts over the Groups table; the RawContacts column names
     * work because Groups uses the same _id, dirty and deleted columns. Each id is wrapped in a
     * ContactRef: the contact manager is addressed by ref.toString(), while the data store item id
     * uses the ref's value.
     */
    public void syncDirtyGroups() {
        String[] projection = new String[] {RawContacts._ID, RawContacts.DIRTY, RawContacts.DELETED};
        Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI,
                projection, "(dirty=1 OR deleted=1) AND account_name=? AND account_type=?",
                new String[] {folder.getAccount().name, folder.getAccount().type}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        ContactRef ref = ContactRef.fromLocalId(c.getLong(0));
                        int dirty = c.getInt(1);
                        int deleted = c.getInt(2);
                        SyncItemIdentifier itemId = new SyncItemIdentifier((int) ref.getValue(),
                                folder.accountId);
                        if (deleted != 0) {
                            Z7Logger.info("Z7ClientContactSyncDataStore",
                                    "Group " + ref.getValue() + " is marked as deleted");
                            folder.getDataStore((short) 258).deleteItem(null, itemId);
                            syncSession.getContactManager().deleteContact(ref.toString());
                        } else if (dirty != 0){
                            Z7Logger.info("Z7ClientContactSyncDataStore",
                                    "Group " + ref.getValue() + " is marked as dirty");
                            ContactRecord record = syncSession.getContactManager().getContact(ref.toString(),
                                    accountId);
                            ContactKey key = new ContactKey(ContactManagerCore.changeKeyOf(record));
                            folder.getDataStore((short) 258).updateItem(null, itemId,
                                    key, null, record, 0);

                            ContentValues values = new ContentValues();
                            values.put(ContactsContract.Groups.DIRTY, false);
                            resolver.update(ContactManagerCore.syncAdapterUri(ContactsContract.Groups.CONTENT_URI, false),
                                    values, ContactsContract.Groups._ID + "=" + ref.getLocalId(), null);
                        }
                    } while(c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Adds the contact through the contact manager, which returns the new local id as a string in
     * id[0]. On success that id becomes the item key and the change key is computed from the added
     * record. On failure both out arrays are left untouched. A non-numeric id makes parseInt throw
     * NumberFormatException.
     */
    @Override
    public Result addItem(final SyncItem itemHeader,
                          final SyncItemData itemData,
                          ItemKey[] newItemKey,
                          ChangeKeySerializer[] newItemChangeKey) {
        Z7Logger.finest("Z7ClientContactSyncDataStore", "SDContactStore.addItem:"
                + itemData + " , " + newItemKey + " , "
                + newItemChangeKey + "," + itemHeader);
        ContactRecord contact = new ContactRecord(itemData);
        String[] id = new String[1];
        Result r = syncSession.getContactManager().addContact(contact, -1, id, folder);
        if (Result.isSuccess(r)) {
            newItemKey[0] = new SyncItemIdentifier(Integer.parseInt(id[0]), folder.accountId);
            newItemChangeKey[0] = new ContactKey(ContactManagerCore.changeKeyOf(contact));
        }
        return r;
    }

    /**
     * itemKey must be a SyncItemIdentifier or the cast throws. Any exception from the contact
     * manager is logged and mapped to ERROR; otherwise the result is OK.
     */
    public Result deleteItem(SyncItem itemHeader, ItemKey itemKey) {
        Z7Logger.finest("Z7ClientContactSyncDataStore", "SDContactStore.deleteItem:"
                + itemHeader + " , " + itemKey);
        Result res = null;

        String uid = ((SyncItemIdentifier) itemKey).getKey();

        try {
            syncSession.getContactManager().deleteContact(uid);
            res = Result.OK;
        } catch (Exception e) {
            Z7Logger.severe("Z7ClientContactSyncDataStore", "PIM ERROR on deleteItem. " + e);
            res = Result.ERROR;
        }

        return res;
    }

    @Override
    public Result getItemData(SyncItem itemHeader, ItemKey key, SyncItemData[] itemDataOut) {
        Z7Logger.finest("Z7ClientContactSyncDataStore", "SDContactStore.getItem:"
                + key + " , " + itemDataOut + "," + itemHeader);

        String uid = ((SyncItemIdentifier) key).getKey();
        try {
            itemDataOut[0] = syncSession.getContactManager().getContact(uid, accountId);
        } catch (RuntimeException e) {
            Z7Logger.info("Z7ClientContactSyncDataStore", "SDContactStore.getItem()", e);
            throw e;
        }

        return itemDataOut[0] != null ? Result.OK : Result.ERROR;
    }

    /**
     * Returns false only when res is non-null and retryable, which marks the item to be resent. A
     * null result or a non-retryable one, for example a permanent error, returns true.
     */
    @Override
    public boolean handleFailure(SyncItem itemHeader,  ItemKey itemKey,
                                          SyncItem2 deliveredItem, Result res) {
        Z7Logger.finest("Z7ClientContactSyncDataStore",
                "SDContactStore.itemDataDeliveryNotification:" + itemKey
                + " , " + deliveredItem + "," + itemHeader + "," + res);

        if (res != null) {
            if (Result.isRetryable(res)) {
                Z7Logger.fine("Z7ClientContactSyncDataStore",
                        "Should be resent");
                return false;
            }
        }
        return true;
    }

    @Override
    public void notifyDeliveryResult(short packageTypeId, Object packageContext,
                                          Result res) {

        Z7Logger.finest("Z7ClientContactSyncDataStore",
                "SDContactStore.packageDataDeliveryNotification:" + packageTypeId
                + " , " + packageContext + "," + res);

    }

    @Override
    public Result reset() {
        Z7Logger.finest("Z7ClientContactSyncDataStore",
                "SDContactStore.resetData:");
        return resolveState();
    }

    @Override
    public Result updateItem(SyncItem itemHeader, ItemKey key,
                                      SyncItemData dataItem, SyncItem newItemHeader,
                                      ItemKey[] newItemKey, ChangeKeySerializer[] newItemChangeKey) {
        Z7Logger.finest("Z7ClientContactSyncDataStore",
                "SDContactStore.updateItem:" + itemHeader + " , "
                + key + "," + dataItem);
        Result r;
        String uid = ((SyncItemIdentifier) key).getKey();

        try {
            ContactRecord contact = new ContactRecord(dataItem);
            r = syncSession.getContactManager().updateContact(contact, Integer.parseInt(uid), folder, null);
            if (!Result.isRetryable(r)) {
                r = Result.OK;
            }
        } catch (Exception e) {
            Z7Logger.severe("Z7ClientContactSyncDataStore", "PIM ERROR on updateItem. " + e, e);
            r = Result.ERROR;
        }

        return r;
    }

    @Override
    public Result resolveState() {
        return resetAll();
    }

    @Override
    Result resetAll() {
        return syncSession.getContactManager().resetContacts(folder);
    }

    @Override
    public Result deleteFolderByKey(String itemId) {
        return Result.NOT_SUPPORTED;
    }

    public Result unsupportedAccessByName(SyncItem itemHeader,
                                         String itemId) {
        return Result.NOT_SUPPORTED;
    }

    @Override
    public Result updateFolderByKey(String itemId, TextItem custom,
                                   SyncItem[] headersInOut, SyncItem[] newHeadersOut,
                                   ChangeKeySerializer[] changeKeysInOut) {
        return Result.NOT_SUPPORTED;
    }

    @Override
    public Result updateItemByKey(SyncItem itemHeader, String itemId,
                                  SyncItemData linkedData,
                                  ItemKey[] newKeyOut, ChangeKeySerializer[] changeKeyOut) {
        return Result.NOT_SUPPORTED;
    }

    @Override
    public Result lookupItem(String type, SyncMapItem[] out) {
        return Result.NOT_SUPPORTED;
    }

    @Override
    public Result deleteItem(SyncItem itemHeader, ItemKey itemKey, boolean nonexistingIsOk) {
        return deleteItem(itemHeader, itemKey);
    }

    @Override
    public Result deleteItemByKey(com.pelvitec.sync.SyncItem filter, java.lang.String itemId, boolean nonexisting_is_ok) {
        return unsupportedAccessByName(filter, itemId);
    }
}
