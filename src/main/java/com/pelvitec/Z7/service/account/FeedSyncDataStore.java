/*
 * Keeps one account's feed subscriptions and items in step with the sync engine. Folder and item
 * callbacks become writes to persistent store 19 (folders) and store 20 (items), or calls on the
 * feed content provider. Subscribe, unsubscribe and search response packages read from a stream
 * are turned into callbacks to the message handler. Change keys come from an entry's date or, when
 * it has none, from computeHash. Item changes set a flag under a lock, and sendPackageProcessed
 * later broadcasts and notifies observers once per batch, then clears the flag.
 */
package com.pelvitec.Z7.service.account;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.feed.FeedCallbacks;
import com.pelvitec.Z7.service.feed.FeedChannels;
import com.pelvitec.Z7.service.feed.FeedItems;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.FeedItem;
import com.pelvitec.Z7.service.feed.SearchResponse;
import com.pelvitec.Z7.service.feed.SubscribeResponse;
import com.pelvitec.Z7.service.feed.UnsubscribeResponse;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FeedFolderIdentifier;
import com.pelvitec.sync.FeedFolderKey;
import com.pelvitec.sync.FeedItemKey;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.LookupEntry;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.MediaBody;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncMap;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.TextItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

/**
 * Registers with type code 282 in the superclass; the same code is used to fetch the account's
 * sync service and to build item identifiers.
 */
public class FeedSyncDataStore extends SyncDataStore {
    /**
     * Assigned only in stop(), not in the constructor, so stop() must run before any method that
     * reads accountId, getDataStore or getSourceId from it.
     */
    Z7Account feedStore;

    private ContentResolver resolver;
    
    private static ContentProviderClient providerClient;

    /**
     * True when items changed since the last broadcast; read and written only while holding lock.
     */
    private boolean notifyPending;

    private Object lock = new Object();
    
    /**
     * Removed by URL string when a subscribe response arrives, whether or not it reports an error.
     */
    protected HashSet pendingSubscribes = new HashSet<>();
    /**
     * Removed by the feed id resolved from an unsubscribe response's local id, and only when that
     * lookup succeeds.
     */
    protected HashSet pendingUnsubscribes = new HashSet<>();

    public FeedSyncDataStore(ClientContext clientContext, AccountDataCache dataSource) {
        // The 282 type code passed here must match the one used in invokeSync and addItem.
        super(clientContext, dataSource, (short) 282);
        resolver = clientContext.getContext().getContentResolver();
        // The static client is replaced by each new instance, after releasing the previous one.
        // getFeedProvider always uses the most recently acquired one.
        if (providerClient != null) {
            providerClient.release();
        }
        // acquireContentProviderClient returns null when no provider is registered for the
        // authority, and getFeedProvider would then fail.
        providerClient = resolver.acquireContentProviderClient("com.valrevio.Z7.provider.feed");
    }

    @Override
    protected void stop() {
        // Runs its body only while stopRequested is false: it loads the account into feedStore and
        // sets the flag, so later calls do nothing until resolveState clears it.
        if (!stopRequested) {
            feedStore = dataSource.getAccount();
            Z7Logger.fine("Z7ClientFeedSyncDataStore", feedStore.nickname + " FeedStore init done");
            stopRequested = true;
        }
    }

    public static Z7FeedContentProvider getFeedProvider() {
        // getLocalContentProvider gives the provider object only when it runs in this process; the
        // cast requires it to be a Z7FeedContentProvider.
        return (Z7FeedContentProvider)providerClient.getLocalContentProvider();
    }
    
    public void sendPackageProcessed() {
        // The check, the broadcast and the clear all happen under one lock, so two concurrent
        // callers cannot both broadcast the same batch. clearPackageProcessed locks the same
        // monitor again, which works because Java intrinsic locks are reentrant.
        synchronized (lock) {
            if (notifyPending) {
                Intent intent = new Intent("com.valrevio.Z7.FEED_SYNC_PACKAGE_PROCESSED");
                Z7Logger.warning("Z7ClientFeedSyncDataStore", "[Feed]  Action: com.valrevio.Z7.FEED_SYNC_PACKAGE_PROCESSED");
                // Tags the broadcast with the account's source id so receivers can tell accounts
                // apart.
                syncSession.getBroadcaster().broadcast(intent, feedStore.getSourceId());
                // Tells cursors observing the items URI to requery after the batch.
                resolver.notifyChange(FeedItems.CONTENT_URI, null);
                clearPackageProcessed();
            }
        }
    }

    /**
     * Only raises the flag; nothing is sent until sendPackageProcessed is called.
     */
    public void rebuildSyncCache() {
        synchronized (lock) {
            notifyPending = true;
        }
    }

    private void clearPackageProcessed() {
        synchronized (lock) {
            notifyPending = false;
        }
    }

    
    /**
     * Maps a local id to its sync identifier through the sync map of the account's type 282
     * service and writes it into outSyncId[0]. It returns FAIL when the service or the map is
     * missing, and otherwise whatever getItemEntry returns.
     */
    private Result invokeSync(int nativeId, SyncItem[] outSyncId) {
        Result result = Result.FAIL;
        SyncService svc = feedStore.getDataStore((short) 282);
        if (svc != null) {
            SyncMap map = svc.getSyncMap();
            if (map != null) {
                result = map.getItemEntry(nativeId, outSyncId);
            }
        }

        return result;
    }   
    
    // Signals: 1001 subscribe, 1003 unsubscribe, 1002 search responses.
    @Override
    public Result loadFromStream(short signal, InputStream ins) {
        // Each branch deserializes a FeedEntry and wraps it in the matching response type. An
        // IOException gives FAIL and an unknown signal gives NOT_HANDLED. Subscribe and
        // unsubscribe errors go out through callbacks while the method still returns OK; search
        // errors also return FAIL.
        Result result = Result.OK;

        if (signal == 1001) {
            try {
                FeedEntry pkg = (FeedEntry) Serializer.deserialize(ins);
                SubscribeResponse resp = new SubscribeResponse(pkg);
                // Concatenating with an empty string turns a null URL into the text "null", so
                // remove and the callback always get a String.
                String urlSubscribed = resp.getUrl() + "";
                // Removed before the error check so that a failed subscribe is not left pending.
                this.pendingSubscribes.remove(urlSubscribed);
                Result subsErr = Result.OK;
                Failure e = null;
                if (resp.hasError()) {
                    subsErr = Result.FAIL;
                    e = resp.getError();
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed]  Subscribe Failed : " + e);
                } else {
                    // Only a successful subscribe opens the folder's connection;
                    // deleteFolderRecord closes it once no channels remain.
                    getFolder().getConnection().connect();
                }
                // Sent in both cases; on success subsErr is OK and the failure is null.
                FeedCallbacks.sendSubscribeCallback(syncSession.getMessageHandler(), urlSubscribed, subsErr, e);
                result = Result.OK;
            } catch (IOException ioe) {
                result = Result.FAIL;
            }
        } else if (signal == 1003) {
            try {
                FeedEntry pkg = (FeedEntry) Serializer.deserialize(ins);
                UnsubscribeResponse resp = new UnsubscribeResponse(pkg);
                Result success = Result.OK;
                Failure e = null;
                Integer localId = resp.getLocalId();
                // -1 marks a response without a local id and leads to a general failure below.
                int nativeId = localId != null ? localId.intValue() : -1;
                int feedId = -1;
                if (nativeId != -1) {
                    SyncItem outSyncId[] = new SyncItem[1];
                    // The cast on the next lines requires the sync map to hold a
                    // FeedFolderIdentifier for this local id.
                    success = invokeSync(nativeId, outSyncId);
                    if (!Result.isFailure(success)) {
                        feedId = ((FeedFolderIdentifier)outSyncId[0]).getFeedId();
                        this.pendingUnsubscribes.remove(feedId);
                        // The response's own error is checked only after the lookup succeeds; a
                        // lookup failure is reported as a general failure that carries the lookup
                        // result.
                        if (resp.hasError()) {
                            success = Result.FAIL;
                            e = resp.getError();
                        }
                    } else {
                        e = new Failure(ErrorCode.GENERAL, success, "");
                    }
                } else {
                    success = Result.FAIL;
                    e = new Failure(ErrorCode.GENERAL, success, "");
                }
                if (Result.isFailure(success)) {
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed]  Unsubscribe Failed : " + e);
                }
                // The callback is sent only when there is a failure, with feedId still -1 if the
                // lookup failed. The OK unsubscribe callback comes from deleteFolder when the
                // folder is actually removed.
                if (e != null) {
                    FeedCallbacks.sendUnsubscribeCallback(syncSession.getMessageHandler(), feedId, success, e);
                }
                // OK means the package was consumed, even if the unsubscribe itself failed.
                result = Result.OK;
            } catch (IOException ioe) {
                result = Result.FAIL;
            }
        } else if (signal == 1002) {
            try {
                FeedEntry pkg = (FeedEntry) Serializer.deserialize(ins);
                SearchResponse resp = new SearchResponse(pkg);
                int rows = 0;
                // On error the callback gets zero rows and the method returns FAIL.
                if (resp.getError() != null) {
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed]  Search Failed : " + resp.getError());
                    FeedCallbacks.sendSearchCallback(syncSession.getMessageHandler(), Result.FAIL, resp.getError(), rows);
                    result = Result.FAIL;
                } else {
                    List feeds = resp.getResults();
                    // A null result list inserts nothing and reports zero rows, but still counts
                    // as success.
                    if (feeds != null) {
                        getFeedProvider().insertSearchResults(feeds);
                        rows = feeds.size();
                    }
                    FeedCallbacks.sendSearchCallback(syncSession.getMessageHandler(), Result.OK, null, rows);
                    result = Result.OK;
                }
            } catch (IOException ioe) {
                result = Result.FAIL;
            }
        } else {
            result = Result.NOT_HANDLED;
        }
        return result;
    }
    
    /**
     * Returns true when the channels table has at least one row with this _id. A null cursor
     * counts as not found, and the cursor is closed in finally even if getCount throws.
     */
    private boolean folderExists(long nativeId) {
        boolean res = false;
        Cursor cr = null;
        try {
            cr = resolver.query(FeedChannels.CONTENT_URI, new String[] { "_id" }, "_id = " + nativeId, null, null);

            if ((cr != null) && (cr.getCount() > 0)) {
                res = true;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return res;
    }

    /**
     * Passes the folder's LOCAL_ID to write, or -1 when it has none. The value write returns is
     * stored back as LOCAL_ID and returned. Any exception returns -1 and leaves the folder
     * untouched.
     */
    public int saveFolder(EmailProperties efolder) {
        Z7Logger.finest("Z7ClientFeedSyncDataStore", "FeedDataStore->saveFolder()");
        int id = -1;
        if (getFolderLocalId(efolder) != -1) {
            id = getFolderLocalId(efolder);
            Z7Logger.finest("Z7ClientFeedSyncDataStore", "found FeedFolder id:" + getFolderLocalId(efolder));
        }
        int result = -1;
        try {
            result = syncSession.getPersistentStore(19, feedStore.accountId).write(id, efolder);
        } catch (Exception e) {
            result = -1;
            Z7Logger.fine("Z7ClientFeedSyncDataStore", "Unable to Save Folder: " + efolder);
            return result;
        }
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Folder Saved to : " + result);
        setFolderLocalId(efolder, result);
        return result;
    }

    /**
     * Writes under the folder's current LOCAL_ID (-1 if unset) and counts only a return value of
     * exactly 1 as success; exceptions give false.
     */
    public boolean updateFolder(EmailProperties folder) {
        boolean res = false;
        try {
            int id = getFolderLocalId(folder);
            res = syncSession.getPersistentStore(19, feedStore.accountId).write(id, folder) == 1;
        } catch (Exception ex) {
            Z7Logger.severe("Z7ClientFeedSyncDataStore", "Couldn't updateFeedFolder", ex);
            res = false;
        }
        return res;
    }
    
    /**
     * Deletes the channel through the provider. If no channel rows remain afterwards, the folder
     * connection is disconnected. Any exception, including one from disconnect after a successful
     * delete, makes the result false.
     */
    public boolean deleteFolderRecord(long localId) {
        boolean result = false;
        try {
            result = getFeedProvider().deleteChannel(localId);
            if (!hasFeedItems(syncSession.getContext())) {
                getFolder().getConnection().disconnect(false);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads from store 19 and stamps localId into the result so a later updateFolder writes back
     * to the same record. Returns null when the record is missing or the read throws.
     */
    public EmailProperties getFolder(int localId) {
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Getting Folder with id " + localId);
        EmailProperties result = null;
        try {
            result = (EmailProperties) syncSession.getPersistentStore(19, feedStore.accountId).read(localId);
            if (result == null) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "error. could not fetch folder with id " + localId);
            } else {
                setFolderLocalId(result, localId);
            }
        } catch (Exception e) {
            Z7Logger.severe("Z7ClientFeedSyncDataStore", "Couldn't get folder from records localId=" + localId, e);
        }
        return result;
    }

    public static int getFolderLocalId(EmailProperties folder) {
        // -1 is the "no local id" value that the save and update paths test for.
        return folder.getInt(ContactFields.LOCAL_ID, -1);
    }

    public static void setFolderLocalId(EmailProperties folder, int localId) {
        folder.put(ContactFields.LOCAL_ID, Integer.valueOf(localId));
    }

    public static void clearFolderLocalId(EmailProperties folder) {
        folder.remove(ContactFields.LOCAL_ID);
    }

    /**
     * Same flow as saveFolder but on store 20. The id from write is only returned, not stored in
     * the item; addItem uses the return value directly.
     */
    public int saveFeedItem(FeedItem item) {
        Z7Logger.finest("Z7ClientFeedSyncDataStore", "FeedDataStore->saveFeedItem()");
        int id = -1;
        if (getItemLocalId(item) != -1) {
            id = getItemLocalId(item);
            Z7Logger.finest("Z7ClientFeedSyncDataStore", "found FeedItem id:" + getItemLocalId(item));
        }
        int result = -1;
        try {
            result = syncSession.getPersistentStore(20, feedStore.accountId).write(id, item);
        } catch (Exception e) {
            result = -1;
            Z7Logger.fine("Z7ClientFeedSyncDataStore", "Unable to Save Feed Item: " + item);
            return result;
        }
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed Item Saved to : " + result);
        return result;
    }

    /**
     * Like updateFolder: only a write result of exactly 1 is success.
     */
    public boolean updateFeedItem(FeedItem item) {
        boolean res = false;
        try {
            int id = getItemLocalId(item);
            res = syncSession.getPersistentStore(20, feedStore.accountId).write(id, item) == 1;
        } catch (Exception ex) {
            Z7Logger.severe("Z7ClientFeedSyncDataStore", "Couldn't updateFeedItem", ex);
            res = false;
        }
        return res;
    }
    
    public boolean deleteFeedItemById( int folderId, int finalId)
    {
    	 // Returns true unless remove on store 20 throws; the item is removed by finalId alone.
    	 boolean result = true;
         try {
             syncSession.getPersistentStore(20, feedStore.accountId).remove(finalId);
         } catch (Exception e) {
             result = false;
             Z7Logger.severe("Z7ClientFeedSyncDataStore", "Couldn't updateFeedItem", e);
         }
         return result;
    }

    public static int getItemLocalId(FeedItem item) {
        return item.getInt(ContactFields.LOCAL_ID, -1);
    }

    public static void setItemLocalId(FeedItem item, int localId) {
        item.put(ContactFields.LOCAL_ID, Integer.valueOf(localId));
    }

    public static void clearItemLocalId(FeedItem item) {
        item.remove(ContactFields.LOCAL_ID);
    }

    // Hash over the serialized map; used as change key when no date is present.
    public static long computeHash(FeedEntry entry) {
        // Each byte does hash*65599 + byte, because (h<<6)+(h<<16)-h = h*(64+65536-1), with signed
        // bytes and 64-bit wraparound. For example, a single byte 1 gives 5381*65599+1 =
        // 352988220. If serialization throws, the error is logged and 5381 is returned.
        long hash = 5381L;
        try {
            byte[] bytes = Serializer.serialize(entry);
            int bytesLength = bytes.length;
            for (int i = 0; i < bytesLength; i++) {
                hash = (hash << 6) + (hash << 16) - hash + bytes[i];
            }
        } catch (Exception ex) {
            Z7Logger.severe("Z7ClientFeedSyncDataStore", "While hashing IntArrayMap " + entry + ":" + ex);
        }
        return hash;
    }

    @Override
    public Result addFolder(SyncItem dataSource, TextItem itemData, SyncItem[] outSyncId, ChangeKeySerializer[] outChangeKey) {
        // A null itemData falls through to FAIL, as does a save that returns -1.
        if (itemData != null) {
            EmailProperties props = new EmailProperties(itemData);
            if (saveFolder(props) != -1) {
                outSyncId[0] = new FeedFolderIdentifier(getFolderLocalId(props), props.getText());
                // LOCAL_ID is cleared after building the identifier and before hashing, so the
                // local record number does not become part of the change key.
                clearFolderLocalId(props);
                // With a date the key is its epoch milliseconds; otherwise it is the hash of the
                // serialized properties.
                long orderNumber = props.getDate() != null ? props.getDate().getTime() : computeHash(props);
                outChangeKey[0] = new FeedFolderKey(orderNumber);
                Z7Logger.warning("Z7ClientFeedSyncDataStore", "[Feed]  addFolder Suceeded.");
                return Result.OK;
            }
        }

        Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed]  addFolder returning Z7_E_FAIL");
        return Result.FAIL;
    }

    @Override
    public Result updateFolder(SyncItem dataSource, TextItem itemData, SyncItem[] inSyncId, SyncItem[] outSyncId, ChangeKeySerializer[] outChangeKey) {
        // outSyncId always echoes dataSource. A null itemData returns OK without writing and
        // leaves outChangeKey unset.
        Result result = Result.OK;
        outSyncId[0] = dataSource;
        if (itemData != null) {
            int folderId = ((FeedFolderIdentifier)dataSource).getFeedId();
            EmailProperties props = new EmailProperties(itemData);
            // The feed id from the identifier becomes LOCAL_ID, so the write replaces that record
            // instead of adding one.
            setFolderLocalId(props, folderId);
            try {
                if (updateFolder(props)) {
                    // As in addFolder, LOCAL_ID is cleared before the change key is derived.
                    clearFolderLocalId(props);
                    long orderNumber = props.getDate() != null ? props.getDate().getTime() : computeHash(props);
                    outChangeKey[0] = new FeedFolderKey(orderNumber);
                } else {
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.updateFolder] cannot update feed folder, returning Z7_E_FAIL");
                    result = Result.FAIL;
                }
            } catch (Exception ex) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.updateFolder] returning Z7_E_FAIL", ex);
                result = Result.FAIL;
            }
        }
        return result;
    }

    @Override
    public Result deleteFolder(SyncItem dataSource) {
        // Counts as success if the channel was deleted or is already gone. Only then is an OK
        // unsubscribe callback sent for the feed id.
        Z7Logger.info("Z7ClientFeedSyncDataStore", "[Feed] Deleting Folder.");
        Result result;
        int finalId = ((FeedFolderIdentifier)dataSource).getFeedId();
        if (deleteFolderRecord(finalId) || !folderExists(finalId)) {
            FeedCallbacks.sendUnsubscribeCallback(syncSession.getMessageHandler(), finalId, Result.OK, null);
            result = Result.OK;
        } else {
            result = Result.FAIL;
        }

        return result;
    }

    @Override
    public Result setFolderProperties(SyncItem dataSource, TextItem[] outItemData) {
        // Fills outItemData[0] from the stored folder, or returns NOT_FOUND and leaves it
        // untouched when getFolder yields null.
        int finalId = ((FeedFolderIdentifier)dataSource).getFeedId();
        EmailProperties result = getFolder(finalId);
        if (result == null) {
            return Result.NOT_FOUND;
        }
        outItemData[0] = result;
        return Result.OK;
    }

    @Override
    public Result updateFolderByKey(String folderId, TextItem itemData, SyncItem[] inSyncId, SyncItem[] outSyncId, ChangeKeySerializer[] outChangeKey) {
        // Logs and returns OK without writing anything or filling the output arrays; the
        // String-keyed variants below behave the same way.
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> updateFolder");
        return Result.OK;
    }

    @Override
    public Result deleteFolderByKey(String folderId) {
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> deleteFolder");
        return Result.OK;
    }

    @Override
    public Result addItem(SyncItem dataSource, SyncItemData itemData, ItemKey[] nativeId, ChangeKeySerializer[] outChangeKey) {
        // A null itemData returns OK without writing and leaves both output arrays unset.
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> addItem");
        if (itemData != null) {
            int folderId = ((FeedFolderIdentifier)dataSource).getFeedId();
            // Items are only stored under a folder that exists as a channel row.
            if (!folderExists(folderId)) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                return Result.FAIL;
            }
            FeedItem item = new FeedItem(itemData);
            item.setFolderId(folderId);
            try {
                int id = saveFeedItem(item);
                if (id == -1) {
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.addItem] cannot save feed item, returning Z7_E_FAIL");
                    return Result.FAIL;
                }
                // Flags a pending broadcast; the notification itself waits for
                // sendPackageProcessed.
                rebuildSyncCache();
                clearItemLocalId(item);
                // LOCAL_ID and SYNC_STATE are removed before hashing, so local bookkeeping does
                // not change the change key.
                item.remove(ContactFields.SYNC_STATE);
                long orderNumber = item.getDate() != null ? item.getDate().getTime() : computeHash(item);
                outChangeKey[0] = new FeedItemKey(orderNumber);
                // The identifier carries the new store id, the folder id, -1 in the third
                // position, type code 282 and the account id.
                nativeId[0] = new SyncItemIdentifier(id, folderId, -1, (short) 282, accountId);
            } catch (Exception ex) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.addItem] returning Z7_E_FAIL", ex);
                return Result.FAIL;
            }
        }

        return Result.OK;
    }

    @Override
    public Result updateItem(SyncItem dataSource, ItemKey nativeItemId, SyncItemData itemData, SyncItem mediaBody, ItemKey[] outNativeItemId, ChangeKeySerializer[] outChangeKey) {
        // Echoed before any checks, so it is set even when the method returns FAIL.
        outNativeItemId[0] = nativeItemId;

        if (itemData != null) {
            int folderId = ((FeedFolderIdentifier)dataSource).getFeedId();
            if (!folderExists(folderId)) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                return Result.FAIL;
            }

            // The cast requires nativeItemId to be a SyncItemIdentifier; its native id selects the
            // record to overwrite.
            int localId = ((SyncItemIdentifier)nativeItemId).getNativeId().intValue();
            FeedItem item = new FeedItem(itemData);
            item.setFolderId(folderId);
            setItemLocalId(item, localId);

            try {
                if (updateFeedItem(item)) {
                    // Only a successful update flags the broadcast; LOCAL_ID and SYNC_STATE are
                    // then stripped before the key is derived, as in addItem.
                    rebuildSyncCache();
                    item.remove(ContactFields.LOCAL_ID);
                    item.remove(ContactFields.SYNC_STATE);
                    long orderNumber = item.getDate() != null ? item.getDate().getTime() : computeHash(item);
                    outChangeKey[0] = new FeedItemKey(orderNumber);
                } else {
                    Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.updateItem] cannot update feed item, returning Z7_E_FAIL");
                    return Result.FAIL;
                }
            } catch (Exception ex) {
                Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.updateItem] returning Z7_E_FAIL", ex);
                return Result.FAIL;
            }
        }

        return Result.OK;
    }

    public Result deleteItem(SyncItem dataSource, ItemKey nativeId) {
        // Unlike addItem, this does not check that the folder exists. Only a successful removal
        // flags the broadcast.
        Result result = Result.OK;
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> deleteItem");
        int folderId = ((FeedFolderIdentifier)dataSource).getFeedId();
        int finalId = ((SyncItemIdentifier)nativeId).getNativeId().intValue();
        if (!deleteFeedItemById(folderId, finalId)) {
        	Z7Logger.severe("Z7ClientFeedSyncDataStore", "[Feed.deleteItem] cannot delete feed item, returning Z7_E_FAIL");
        	result = Result.FAIL;
        } else {
            rebuildSyncCache();
        }
        return result;
    }
    
    @Override
    public Result updateItemByKey(SyncItem dataSource, String folderId, SyncItemData itemData, ItemKey[] nativeId, ChangeKeySerializer[] outChangeKey) {
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> updateItem (String identifier)");
        return Result.OK;
    }

    public Result deleteItem(SyncItem dataSource, String nativeId) {
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> deleteItem( , String)");
        return Result.OK;
    }

    @Override
    public Result getItemData(SyncItem dataSource, ItemKey nativeId, SyncItemData[] outItemData) {
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> getItem");
        // Returns OK without filling outItemData.
        return Result.OK;
    }

    @Override
    public boolean handleFailure(SyncItem dataSource, ItemKey nativeId, SyncItem2 mediaBody, Result result) {
        // Returns false, so no retry, only when the result is both a failure and fatal; every
        // other result, including success, asks to be called again.
        boolean callAgain = true;

        if (Result.isFailure(result) && (Result.isFatal(result))) {
            callAgain = false;
            Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> itemDataDeliveryNotif: Return false");
        } else {
            Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> itemDataDeliveryNotif: Return true.");
        }

        return callAgain;
    }

    @Override
    public void notifyDeliveryResult(short signal, Object obj, Result result) {
        // Only logs the signal and result; no state changes.
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> packageDataDeliveryNotification. Pkg [" + signal + "] Res: " + result);
    }

    @Override
    public Result reset() {
        // Clears the provider but leaves stopRequested alone, unlike resolveState.
        Z7Logger.fine("Z7ClientFeedSyncDataStore", "Feed -> ResetData");
        Z7Logger.finest("Z7ClientFeedSyncDataStore", "Z7ClientFeedSyncDataStore.deleteDataStore");
        getFeedProvider().clearAll();
        return Result.OK;
    }

    @Override
    Result resolveState() {
        Z7Logger.finest("Z7ClientFeedSyncDataStore", "Feed -> deleteDataStore");
        // Resetting stopRequested lets the next stop() reload the account into feedStore.
        getFeedProvider().clearAll();
        stopRequested = false;
        return Result.OK;
    }

    @Override
    public Result lookupItem(String folderId, SyncMapItem[] outSyncId) {
        return Result.OK;
    }
    
    @Override public boolean isValidStatus(int mode) {
        // Adds modes 2 and 3 to the ones the superclass already rejects.
        return  ((super.isValidStatus(mode))&& (mode != 2) && (mode != 3));
    }
    
    @Override
    public Result deleteItem(SyncItem dataSource, ItemKey nativeId, boolean bValue) {
        // Goes to the two-argument ItemKey overload, which removes the item from store 20.
        return this.deleteItem(dataSource, nativeId);
    }

    @Override
    public Result deleteItemByKey(SyncItem dataSource, String nativeId, boolean bValue) {
        // Goes to the String overload, which only logs and returns OK.
        return this.deleteItem(dataSource, nativeId);
    }
        
    public static boolean hasFeedItems(Context context) {
        // Checks the channels table rather than items, so it is true as soon as any channel row
        // exists. When the account id is zero or negative it returns false without querying. The
        // cursor is always closed.
        boolean result = false;
        long accountId = Z7Helper.getScopeSevenAccountId(context);
        if (accountId <= 0) {
            return false;
        } else {
            Cursor cr = null;
            try {
                cr = context.getContentResolver().query(FeedChannels.CONTENT_URI, new String[] {
                    "_id"}, null, null, null);
                if ((cr != null) && (cr.getCount() > 0)) {
                    result = true;
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        }

        return result;
    }
}
