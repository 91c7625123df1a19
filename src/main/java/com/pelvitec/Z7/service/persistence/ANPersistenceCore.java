/*
 * Stores and loads one kind of record per instance through Android content providers, choosing the
 * provider URI and the row layout by the numeric type code held in m_type. For record writes,
 * setRecord turns folders, feed channels, feed items, sync map items, sync transaction logs,
 * settings and pending transactions into ContentValues. It then inserts or updates them directly
 * or through the local feed provider. For record reads, getRecord and getRecordInternal read rows
 * back into those objects, with createSyncItem rebuilding sync map items. Serialized fields travel
 * through DataSerializer. For several types m_id packs an account id in its low byte and a content
 * id in the next two bytes, which then scope queries and deletes.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.feed.Z7FeedContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingLimits;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ANPersistenceCore
 * 
 * Android based peristence core. Translation from Store to Database
 * is happening here. 
 */
public class ANPersistenceCore extends PersistenceCore {

    public static final String TAG = "ANPersistenceCore";

    /**
     * Set once in the constructor; only used to obtain the content resolver.
     */
    private Context m_context;

    /**
     * for table folders 
     */
    String FOLDER_WHERE = "account_id=? AND _id=?";

    /**
     * for table setting
     */
    String ACCOUNT_AND_CONTENT_WHERE = "account_id=? AND content_id=? AND type=?";

    /**
     * Single-row selection by primary key for the feed channel provider; the row id goes in as the
     * only argument.
     */
    String FEED_FOLDER_WHERE = "_id=?";

    /**
     * Single-row selection by primary key for the feed item provider.
     */
    String FEED_ITEM_WHERE = "_id=?";

    /**
     * for a shorter access
     */
    ContentResolver contentResolver = null;

    /**
     * default constructor used with Store
     * creation that is using the PersistenceCore
     */
    public ANPersistenceCore(Context context, int type, int id) {

        super(type, id);

        m_context = context;

        Z7Logger.v(TAG, "Store created :::" + m_name);

        // Cached here so every query, insert, update and delete in this class goes through the
        // same resolver.
        contentResolver = m_context.getContentResolver();
    }

    /**
     * get URI for m_type
     * 
     * @return return URI for m_type
     */
    Uri getUri() {
        // Maps the type code to its provider URI; any type without a case throws, so every caller
        // of getUri fails the same way for an unmapped type.
        Uri ret = null;
        switch (m_type) {
        case 4:
            ret = Z7Content.Sync.CONTENT_URI;
            break;
        case 1:
            ret = Z7Content.Folders.CONTENT_URI;
            break;
        case 6:
            ret = Z7Content.PendingTransactions.CONTENT_URI;
            break;
        case 5:
            ret = Z7Content.Settings.CONTENT_URI;
            break;
        case 19:
            ret = Z7FeedContent.FeedChannel.CONTENT_URI;
            break;
        case 20:
            ret = Z7FeedContent.FeedItem.CONTENT_URI;
            break;
        default:
            throw new IllegalArgumentException("uri not defined for content type " + m_type);
        }
        return ret;
    }

    /**
     * @return the new or replaced id
     */
    private int setRecrodValues(int r, ContentValues vals) {
        // Two modes: r of -1 inserts a new row, any other value updates the row whose _ID equals
        // r.
        Uri uri = getUri();
        if (r == -1) {
            Uri url = contentResolver.insert(uri, vals);
            Z7Logger.i(TAG, "New settings item added:" + url + " DATA:" + url.getLastPathSegment());
            // The new id is taken from the last path segment of the returned URI, so a URI ending
            // in /42 yields 42.
            r = Integer.parseInt(url.getLastPathSegment());
        } else {
            // The update is keyed on _ID alone, and the method returns r whether or not a row
            // matched; a count other than 1 is only logged.
            int result = contentResolver.update(uri, vals, "_ID=" + r, null);
            Z7Logger.i(TAG, "Sync item update.");
            if (result != 1)
                Z7Logger.e(TAG, "!Error updating record " + r);
        }
        return r;
    }

    /**
     * Update-or-insert. It tries the keyed update first and inserts when no row matched.
     */
    private int setRecrodValues(String where, String[] values, ContentValues vals) {
        Uri uri = getUri();
        int result = contentResolver.update(uri, vals, where, values);
        Z7Logger.i(TAG, "item update. " + uri);
        if (result == 0) {
            // nothing to update, insert a new record instead
            result = setRecrodValues(-1, vals);
        } else if (result != 1) {
            Z7Logger.w(TAG, "!are you sure this was intended? " + result + " - " + uri);
        }
        return result;
    }

    /**
     * this might be unnecessary in android case.... 
     */
    @Override
    int setRecord(int r, Object o) throws Exception {
        // Each handled type returns from inside its case; only types that break out of the switch
        // reach the throw at the end.
        int res = -1;
        switch (m_type) {

        case 1:

            Z7Logger.d(TAG, "Folder:" + o);
            Z7EmailFolder ef = (Z7EmailFolder) o;
            ContentValues vals = new ContentValues();

            // Folder rows are scoped to this store's m_id as account_id; r selects insert (-1) or
            // update of that row.
            vals.put("account_id", m_id);
            vals.put("folder_id", ef.m_localParentFolderId);
            vals.put("special_id", ef.m_specialFolderId);
            vals.put("name", ef.m_folderName);
            vals.put("kept_in_sync", ef.m_keptSync);

            res = setRecrodValues(r, vals);
            return res;

        case 19:

            Z7FeedFolder zff = (Z7FeedFolder) o;
            // Feed channels are written through the local feed provider rather than the resolver
            // directly, so any _id in the values comes from the folder's local data key, not from
            // r.
            ContentValues folderValues = mapZ7FeedFolder(zff);

            if (r == -1) {
                // new
                res = Z7ClientFeedSyncDataStore.getLocalFeedProvider().addFeedChannel(folderValues);

            } else {
                // update
                res = Z7ClientFeedSyncDataStore.getLocalFeedProvider().updateFeedChannel(folderValues);
                Z7Logger.i(TAG, "Feed Folder update.");
                // An update is expected to touch exactly one channel row; other counts are logged
                // but still returned.
                if (res != 1)
                    Z7Logger.e(TAG, "!Error updating feed folder record " + r);
            }

            return res;

        case 20:
            Z7FeedItem zfi = (Z7FeedItem) o;
            ContentValues itemValues = mapZ7FeedItem(zfi);

            if (r == -1) {
                // new
                res = Z7ClientFeedSyncDataStore.getLocalFeedProvider().addFeedItem(itemValues);

            } else {
                // update
                res = Z7ClientFeedSyncDataStore.getLocalFeedProvider().updateFeedItem(itemValues);
                Z7Logger.i(TAG, "Feed item update.");
                if (res != 1)
                    Z7Logger.e(TAG, "!Error updating feed item record " + r);
            }

            return res;
            
        case 13:
            
            Z7Logger.i(TAG, "Calendar:" + o);
            break;

        case 4:
            Z7SyncMapItem smi = (Z7SyncMapItem) o;

            // Unpacks m_id, for example 0x0305 (773) gives account 5 in the low byte and content 3
            // from bits 8 to 23.
            int accountId = m_id & 0xFF;
            int contentId = (m_id & 0xFFFF00) >> 8;

            ContentValues values = new ContentValues();
            values.put("sync_id", smi.getItemId());
            // The native id string must parse as an integer, otherwise NumberFormatException
            // propagates out of setRecord.
            values.put("local_id", Integer.parseInt(smi.getNativeId().toNativeId()));
            values.put("date_type", smi.getDataType());
            // extra_folder_id depends on the native id's class: the special folder id for mail
            // folders, the id for feed folders, the native id for calendar folders, and the parent
            // folder id otherwise.
            if (smi.getNativeId() instanceof Z7MailFolderIdentifier)
                values.put("extra_folder_id", ((Z7MailFolderIdentifier) smi.getNativeId())
                        .getSpecialFolderId());
            else if (smi.getNativeId() instanceof Z7FeedFolderIdentifier)
                values.put("extra_folder_id", ((Z7FeedFolderIdentifier) smi.getNativeId())
                        .getId());
            else if (smi.getNativeId() instanceof Z7CalendarFolderIdentifier)
                values.put("extra_folder_id", ((Z7CalendarFolderIdentifier) smi.getNativeId())
                        .getNativeId());
            else
                values.put("extra_folder_id", ((SDSyncItemIdentifier) smi.getNativeId())
                        .getParentFolderId());
            values.put("content_id", contentId);
            values.put("account_id", accountId);
            values.put("folder_id", smi.getParentFolderId());
            values.put("local_count", smi.getLocalChangeCount());
            values.put("remote_count", smi.getRemoteChangeCount());
            values.put("state_flags", smi.getStateFlags());
            // The change key is stored as a serialized blob and is deserialized again in
            // createSyncItem.
            values.put("change_key", DataSerializer.serialize(smi.getChangeKey()));

            res = setRecrodValues(r, values);
            return res;

        case 5:

            String desc = "Sync_TX";
            // The transaction log is stored as a single settings row whose content_id is the
            // record number r, so r here is a key, not a row id.
            if (o instanceof IntArrayMap) {
                ContentValues cv = new ContentValues();
                cv.put("value", DataSerializer.serialize(o));
                cv.put("account_id", m_id);
                cv.put("content_id", r);
                cv.put("desc", desc);
                cv.put("type", 3);
                
                // Selection arguments follow ACCOUNT_AND_CONTENT_WHERE order: account, content
                // (r), type 3.
                String[] values2 = { String.valueOf(m_id), String.valueOf(r), String.valueOf(3) };

                // Updates the existing log row or inserts one, so writing the same r twice keeps a
                // single row.
                res = setRecrodValues(ACCOUNT_AND_CONTENT_WHERE, values2, cv);
            } else {
                throw new IllegalArgumentException("TYPE_SYNC_TX_LOG must provide settings " + o);
            }

            return res;

        case -1:

            Z7Logger.i(TAG, "Settings m_type=-1::Row:" + r + "," + o.getClass() + "," + o);

            if (o instanceof Z7Setting) {

                // 1 = setting value, 2 = setting limits
                int type = (o instanceof Z7SettingValue) ? 1 : 2;

                Z7Setting s = (Z7Setting) o;

                ContentValues cv = new ContentValues();
                cv.put("content_id", s.getContentId());
                cv.put("context_id", s.getContext());
                cv.put("property", s.getProperty());
                cv.put("type", type);

                if (type == 1) {
                    cv.put("value", DataSerializer.serialize(((Z7SettingValue) o).getValue()));
                    cv.put("desc", ((Z7SettingValue) o).getValueString());
                } else if (type == 2) {

                    Object low = ((Z7SettingLimits) o).getLowLimit();
                    Object high = ((Z7SettingLimits) o).getHighLimit();

                    cv.put("value", DataSerializer.serialize(low));
                    cv.put("value2", DataSerializer.serialize(high));
                    // For limits, the low and high limits go to value and value2, and desc shows
                    // them as "low - high".
                    cv.put("desc", low + " - " + high);
                }

                cv.put("value", DataSerializer.serialize(o));
                // Settings rows are addressed by r like other direct rows: -1 inserts, otherwise
                // updates that _ID.
                res = setRecrodValues(r, cv);
            } else {
                throw new IllegalArgumentException("TYPE_SETTINGS must provide settings " + o);
            }

            return res;

        case 6:

            Z7Logger.i(TAG, "TYPE_PENDING_TX::Row:" + r + "," + o.getClass() + "," + o);

            if (o instanceof PendingTransaction) {

                PendingTransaction pt = (PendingTransaction) o;

                ContentValues cv = new ContentValues();
                cv.put("type", pt.m_type);
                // The sync map item, change key and item id are each stored as serialized blobs,
                // read back by the pending-transaction case of getRecordInternal.
                cv.put("si_item", DataSerializer.serialize(pt.m_syncMapItem));

                cv.put("si_ck", DataSerializer.serialize(pt.m_changeKey));
                
                cv.put("si_id", DataSerializer.serialize(pt.m_itemId));

                res = setRecrodValues(r, cv);
            } else {
                throw new IllegalArgumentException("TYPE_PENDING_TX must provide settings " + o);
            }

            return res;
            
        default:
            // decoding not necessary .. extend above if so.
            Z7Logger.i(TAG, "mapping for " + m_type + " not found.");
            break;
        }

        // Reached by type 13 and by types with no case; both always end in the exception below.
        Z7Logger.v(TAG, "setRecord.super: Row:" + r + "for " + getName(m_type, m_id) + " Object:" + o);
        throw new IllegalArgumentException("this is not supported anymore.");
    }

    @Override
    public boolean appendColumn(int r, String column, String value) {
        // Appends text to one column of row r by reading its current value and writing back the
        // concatenation.
        Uri uri = getUri();

        final String where = "_ID=" + r;

        int num_upd = 0;
        Cursor c = contentResolver.query(uri, new String[] { column }, where, null, null);
        if (c != null) {
            try {
            if (c.moveToFirst()) {
                String v = c.getString(0);

                // A null column is treated as empty, so appending "b" to null stores "b".
                if (v == null) v = "";
                
                ContentValues cv = new ContentValues();
                cv.put(column, (v + value));

                num_upd = contentResolver.update(uri, cv, where, null);
                // Returns true only when exactly one row was updated; a missing row or null cursor
                // gives false.
                if (num_upd == 1)
                    return true;
            }
            } finally {
                c.close();
            }
        }
        return false;
    }

    @Override
    public Object getRecord(int r) {
        // Blob results are deserialized here; if that fails the error is logged and the raw byte
        // array is returned instead.
        Object o = getRecordInternal(r);

        if (o instanceof byte[]) {
            try {
                byte[] b = (byte[]) o;
                o = DataSerializer.deSerialize(b);
            } catch (Exception e) {
                Z7Logger.e(TAG, "Error in deSerializing byte content", e);
            }
        }
        return o;
    }

    private Object getRecordInternal(int r) {

        // Every case shares one cursor so the finally block can close whichever was opened.
        Cursor c = null;
        try {

            switch (m_type) {

            case 6:

                Z7Logger.d(TAG, "TYPE_PENDING_TX get to record " + r);
                PendingTransaction pt = null;
                String[] proj_pt = { "_id", "type", "folder_id", "si_id", "si_item", "si_ck" };

                // Pending transactions are looked up by _id only, with no account filter.
                c = contentResolver.query(Z7Content.PendingTransactions.CONTENT_URI, proj_pt, "_id" + "=" + r, null, null);

                if (c.moveToFirst()) {
                    pt = new PendingTransaction();
                    pt.m_recordId = c.getInt(0);
                    pt.m_type = c.getInt(1);

                    // Blob columns are deserialized and cast to their expected types; a failing
                    // cast or read falls to the outer catch and yields null.
                    pt.m_folderId = (Z7MailFolderIdentifier) DataSerializer.deSerialize(c.getBlob(2));
                    pt.m_itemId = (SDSyncItemIdentifier) DataSerializer.deSerialize(c.getBlob(3));
                    pt.m_syncMapItem = (Z7SyncMapItem) DataSerializer.deSerialize(c.getBlob(4));
                    pt.m_changeKey = (Z7SyncItemChangeKey) DataSerializer.deSerialize(c.getBlob(5));

                    Z7Logger.v(TAG, "Return setting " + pt);

                    return pt;
                }
                break;

            case 5:

                Z7Logger.d(TAG, "sync_tx_log get for id (record) " + r);

                Object value = null;

                // Same account/content/type 3 key as the write in setRecord, written as literal
                // values in the selection.
                String where = "Settings." + "account_id" + "=" + m_id + " AND "
                        + "Settings." + "content_id" + "=" + r + " AND "
                        + "Settings." + "type" + "=" + 3;
                String[] proj_s = { "value" };

                c = contentResolver.query(Z7Content.Settings.CONTENT_URI, proj_s, where, null, null);

                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);
                    value = DataSerializer.deSerialize(data);

                } else { // none
                    // A missing log row yields a new empty map rather than null, so callers can
                    // always treat the result as a map.
                    value = new IntArrayMap();
                }
                return value;

            case 13:
                
                Z7Logger.d(TAG, "Celendar get to record " + r);
                Z7Logger.e(TAG, "shoudl not get here. Calendar Events");
                break;

            case 19:

                String[] feedFolderParams = { String.valueOf(r) };
                // Column indices below follow FeedFolderProjection, so index 1 is title, 2
                // feedLink (read as folder name) and 11 to 13 the three dates.
                c = contentResolver.query(getUri(), FeedFolderProjection, FEED_FOLDER_WHERE, feedFolderParams, null);

                if (c.moveToFirst()) {
                    Z7FeedFolder zff = new Z7FeedFolder();
                    zff.setTitle(c.getString(1));
                    zff.setFolderName(c.getString(2));
                    zff.setHref(c.getString(3));
                    zff.setBody(c.getString(4));
                    zff.setLanguage(c.getString(5));
                    zff.setCopyright(c.getString(6));
                    zff.setUnreadStatus(c.getInt(7) != 0);
                    zff.setImageHref(c.getString(8));
                    zff.setTTL(c.getInt(9));
                    String cStr = c.getString(10);
                    // The comma-joined category string written by mapZ7FeedFolder is split back
                    // into a list; null or empty leaves categories unset.
                    if (cStr != null && cStr.length() > 0) {
                        zff.setCategoryList(Utils.getStringAsList(cStr, ","));
                    }

                    // One Calendar is reused for all three dates; each setter receives its own
                    // Date from getTime.
                    Calendar cal = Calendar.getInstance();

                    try {
                        long pd = c.getLong(11);
                        // Dates are stored as epoch milliseconds; zero or negative means no date,
                        // and read errors just leave the date unset.
                        if (pd > 0) {
                            cal.setTimeInMillis(pd);
                            zff.setSubscriptionDate(cal.getTime());
                        }
                    } catch (Exception e) {
                        // Okay skip
                    }

                    try {
                        long pd = c.getLong(12);
                        if (pd > 0) {
                            cal.setTimeInMillis(pd);
                            zff.setPublicationDate(cal.getTime());
                        }
                    } catch (Exception e) {
                        // Okay skip
                    }

                    try {
                        long pd = c.getLong(13);
                        if (pd > 0) {
                            cal.setTimeInMillis(pd);
                            zff.setLastBuildDate(cal.getTime());
                        }
                    } catch (Exception e) {
                        // Okay skip
                    }

                    return zff;
                }
                break;

            case 20:

                String[] feedItemParams = { String.valueOf(r) };
                // Indices follow FeedItemProjection: 1 channel_id, 2 title, 6 isUnread, 7
                // category, 8 pubDate.
                c = contentResolver.query(getUri(), FeedItemProjection, FEED_ITEM_WHERE, feedItemParams, null);

                if (c.moveToFirst()) {
                    Z7FeedItem zfi = new Z7FeedItem();
                    zfi.setParentFolderId(c.getInt(1));
                    zfi.setTitle(c.getString(2));
                    zfi.setHref(c.getString(3));
                    zfi.setBody(c.getString(4));
                    zfi.setImageHref(c.getString(5));
                    zfi.setUnreadStatus(c.getInt(6) != 0);

                    String cStr = c.getString(7);
                    if (cStr != null && cStr.length() > 0) {
                        zfi.setCategoryList(Utils.getStringAsList(cStr, ","));
                    }

                    Calendar cal = Calendar.getInstance();

                    try {
                        long pd = c.getLong(8);
                        if (pd > 0) {
                            cal.setTimeInMillis(pd);
                            zfi.setPublicationDate(cal.getTime());
                        }
                    } catch (Exception e) {
                        // Okay skip
                    }

                    return zfi;
                }
                break;

            case 1:

                // Arguments follow FOLDER_WHERE order: this store's account id, then the row id.
                String[] folderParams = { String.valueOf(m_id), String.valueOf(r) };

                String[] proj = { "_id", "account_id", "folder_id", "name", "special_id", "count", "kept_in_sync" };

                c = contentResolver.query(getUri(), proj, FOLDER_WHERE, folderParams, null);

                if (c.moveToFirst()) {
                    // Constructor arguments come from account_id, name, folder_id, special_id and
                    // kept_in_sync, the last counted as true only when it equals 1.
                    Z7EmailFolder ef = new Z7EmailFolder(c.getInt(1), c.getString(3), c.getInt(2), c.getInt(4), c.getShort(6) == 1);
                    ef.m_localId = (int) c.getLong(0);

                    return ef;
                }

                break;

            case 4:

                String[] sync_proj = { "_id", "folder_id", "content_id", "sync_id",
                        "account_id", "local_count", "remote_count", "state_flags",
                        "change_key", "local_id", "date_type", "extra_folder_id" };

                // The projection order must match the fixed indices read in createSyncItem.
                c = contentResolver.query(Z7Content.Sync.CONTENT_URI, sync_proj, "_id" + "=" + r, null, null);

                if (c.moveToFirst()) {
                    // store : getRecord -- TYPE_SYNC_MAP: database item
                    // id;folder
                    // nativeid; syncid;content id; accountId; local chng cnt;
                    // serv
                    // chng cnt; stateflags; changekey
                    return createSyncItem(c);
                }

                break;

            default:
                break;
            }
        } catch (Exception e) {
            // Any failure in a read is logged and reported as a missing record (null).
            Z7Logger.w(TAG, "getRecord ignored for row " + r + getName(m_type, m_id), e);
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    private Object createSyncItem(Cursor c) throws NotSupportedTypeException, IOException {
        
        // Reads the columns by position in the sync projection order; the row _id becomes the
        // local id of the rebuilt identifier.
        int localId = c.getInt(0);
        int parentId = c.getInt(1);
        short dt = c.getShort(10);
        
        short contentId = c.getShort(2);
        int syncId = c.getInt(3);
        int accountId = c.getInt(4);
        short localCount = c.getShort(5);
        short servCount = c.getShort(6);
        short stateFlags = c.getShort(7);
        byte[] changeKey = c.getBlob(8);
        int nativeId = c.getInt(9);
        int extraId = c.getInt(11);

        Z7SyncItemChangeKey ck = null;

        ck = (Z7SyncItemChangeKey) DataSerializer.deSerialize(changeKey);

        Z7SyncItemIdentifier sii = null;
        
        // data type 1 is a folder
        if (dt == 1) {
            // For folders (data type 1) the identifier comes from the folder creator using
            // content, native, extra and local ids; otherwise an item identifier also carrying the
            // account id is built.
            sii = Z7SyncFolderIdentifierCreator.create(contentId, nativeId, extraId, localId);
            
        } else {
            sii = new SDSyncItemIdentifier(nativeId, extraId, localId, contentId, accountId);
        }
        
        Z7SyncMapItem smi = new Z7SyncMapItem(parentId, syncId, sii, ck, dt, localCount, servCount, stateFlags);
        return smi;
    }

    @Override
    public boolean removeRecord(int r) {

        Uri uri = null;

        // Types 4 and 13 build the URI and fall through into the type 19 branch, which builds it
        // only if still unset and performs the delete.
        switch (m_type) {
        case 4:
        case 13:
            uri = ContentUris.withAppendedId(getUri(), r);

        case 19:
            // for all cases!
            if (uri == null)
                uri = ContentUris.withAppendedId(getUri(), r);
            int num_deleted = contentResolver.delete(uri, null, null);
            Z7Logger.v(TAG, "Record removed :" + num_deleted + " at row " + r + " at store " + m_name);
            // True when at least one row was deleted.
            return num_deleted != 0;

        case 20:

            // we need the parent channel id, so query
            Cursor c = null;
            int folderId = -1;
            try {
                // Feed item deletion needs the item's channel id, which is read first from the
                // item row.
                c = contentResolver.query(getUri(), new String[] { "channel_id" }, "_id" + "=" + r, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        folderId = c.getInt(0);
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }

            int num_deleted_fi = 0;
            // When no row or channel id above zero was found, nothing is deleted and false is
            // returned.
            if (folderId > 0) {
                num_deleted_fi = Z7ClientFeedSyncDataStore.getLocalFeedProvider().deleteFeedItem(r, folderId);
            }
            return num_deleted_fi != 0;

        // others not handled by default
        default:
            Z7Logger.w(TAG, "removeRecord ignored for row " + r);
            throw new IllegalArgumentException("this is not supported anymore.");
        }
    }

    /**
     * Logs each key and value of the map under the tag p.
     */
    void dump(IntArrayMap ia, String p) {
        for (int i : ia.getKeys()) {

            Object v = ia.get(i);

            Z7Logger.v(p, "k:" + i + " v:" + v);

        }
    }

    @Override
    public int[] getRecordIDs() {

        String where = null;

        // Only types 4 and 1 are filtered by the packed account and content ids; other types leave
        // where null and so query every row of their URI.
        switch (m_type) {
        case 4:
        case 1:

            int accountId = m_id & 0xFF;
            int contentId = (m_id & 0xFFFF00) >> 8;

            where = "content_id" + "=" + contentId + " AND " + "account_id" + "=" + accountId;

            break;
        }

        Cursor c = null;
        try {

            c = contentResolver.query(getUri(), new String[] { "_id" }, where, null, null);

            // The array is sized from the cursor count and filled by walking the rows in order.
            int[] ids = new int[c.getCount()];

            int counter = 0;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ids[counter++] = c.getInt(0);
                c.moveToNext();
            }

            return ids;

        } catch (Exception e) {
            Z7Logger.e(TAG, "getRecordIds()", e);

        } finally {
            if (c != null)
                c.close();
        }
        // Reached only after an exception, so errors yield an empty array.
        return new int[0];
    }

    @Override
    public List<Object> getRecords() {

        ArrayList<Object> al = null;

        // Only sync map records are listed; every other type returns null.
        switch (m_type) {
        case 4:

            int accountId = m_id & 0xFF;
            int contentId = (m_id & 0xFFFF00) >> 8;

            String where = "content_id" + "=" + contentId + " AND " + "account_id" + "=" + accountId;

            String[] projection = { "_id", "folder_id", "content_id", "sync_id",
                    "account_id", "local_count", "remote_count", "state_flags",
                    "change_key", "local_id", "date_type", "extra_folder_id" };

            Cursor c = null;
            try {
                // query
                c = contentResolver.query(getUri(), projection, where, null, null);

                al = new ArrayList<Object>();

                // Each row becomes a Z7SyncMapItem via createSyncItem; an exception ends the loop
                // and keeps any items already added.
                while (c.moveToNext()) {
                    al.add(createSyncItem(c));

                }

            } catch (Exception e) {
                Z7Logger.e(TAG, "getRecords()", e);

            } finally {
                if (c != null)
                    c.close();
            }
            break;

        default:
            break;
        }

        return al;

    }

    /**
     * Destroy method must remove and clean up the store. So for SQLite this
     * might be 'drop table'
     */
    @Override
    void destroyStore() {
        try {
            switch (m_type) {
            case 4:

                // content delete
                int accountId = m_id & 0xFF;
                int contentId = (m_id & 0xFFFF00) >> 8;

                // Deletes all sync rows for the packed account and content of this store.
                String where = "content_id" + "=" + contentId + " AND " + "account_id" + "=" + accountId;

                contentResolver.delete(getUri(), where, null);
                break;
            default:
                Z7Logger.v(TAG, "not in use. destroyStore()");
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "destroyStore()", e);
        }
    }

    /**
     * Order matters: getRecordInternal reads feed channel columns by these positions.
     */
    public static final String[] FeedFolderProjection = { "_id", "title", "feedLink", "link",
            "description", "language", "copyright", "isNew", "image_url",
            "ttl", "category", "subDate", "pubDate", "lastBuildDate",
            "created", "modified" };

    /**
     * Order matters: getRecordInternal reads feed item columns by these positions.
     */
    public static final String[] FeedItemProjection = { "_id", "channel_id", "title", "link",
            "description", "image_url", "isUnread", "category", "pubDate",
            "created", "modified" };

    /**
     * Builds channel values in the column names of FeedFolderProjection; optional fields are only
     * put when present, so an update leaves them untouched.
     */
    ContentValues mapZ7FeedFolder(Z7FeedFolder zff) {

        ContentValues values = new ContentValues();

        values.put("title", zff.getTitle());
        values.put("feedLink", zff.getFolderName());
        values.put("link", zff.getHref());
        values.put("description", zff.getBody());
        values.put("language", zff.getLanguage());
        values.put("copyright", zff.getCopyright());
        values.put("image_url", zff.getImageHref());
        values.put("ttl", zff.getTTL());

        if (zff.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA)) {
            // The row id is included only when the folder carries a local data key, which lets the
            // provider address the existing row.
            values.put("_id", zff.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1));
        }

        if (zff.getPublicationDate() != null)
            values.put("pubDate", zff.getPublicationDate().getTime());
        if (zff.getLastBuildDate() != null)
            values.put("lastBuildDate", zff.getLastBuildDate().getTime());
        if (zff.getCategories() != null)
            values.put("category", Utils.getListAsString(zff.getCategories(), ","));

        if (zff.getSubscriptionDate() != null)
            values.put("subDate", zff.getSubscriptionDate().getTime());

        values.put("isNew", zff.getUnreadStatus());

        return values;
    }

    /**
     * Builds feed item values in FeedItemProjection column names, linking the item to its channel
     * by parent folder id.
     */
    ContentValues mapZ7FeedItem(Z7FeedItem zfi) {
        ContentValues values = new ContentValues();

        values.put("title", zfi.getTitle());
        values.put("description", zfi.getBody());
        values.put("link", zfi.getHref());
        values.put("image_url", zfi.getImageHref());

        values.put("channel_id", zfi.getParentFolderId());

        if (zfi.containsKey(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA)) {
            values.put("_id", zfi.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1));
        }

        // Categories are joined with commas, the same separator used when splitting them on read.
        if (zfi.getCategories() != null)
            values.put("category", Utils.getListAsString(zfi.getCategories(), ","));

        if (zfi.getPublicationDate() != null)
            values.put("pubDate", zfi.getPublicationDate().getTime());

        values.put("isUnread", zfi.getUnreadStatus());

        return values;
    }
}
