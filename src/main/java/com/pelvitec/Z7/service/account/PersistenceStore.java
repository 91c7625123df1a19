/*
 * Stores and loads sync-engine records through Android content providers, picking the table by the
 * store's kind: folders, sync map items, settings and the sync transaction log (which share one
 * settings table), pending transactions, and feed channels and items. write turns each record type
 * into ContentValues and either inserts (row -1) or updates by row id. read and queryRecord run
 * the matching query and rebuild the object from cursor columns by fixed position. Feed channels
 * and items are written through the feed provider from FeedSyncDataStore but read through the
 * resolver. Kinds a method does not handle return null, are only logged, or throw
 * IllegalArgumentException.
 */
package com.pelvitec.Z7.service.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Pending;
import com.pelvitec.Z7.common.contract.Settings;
import com.pelvitec.Z7.common.contract.SyncContract;
import com.pelvitec.Z7.service.feed.FeedChannels;
import com.pelvitec.Z7.service.feed.FeedItems;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.FeedFolderIdentifier;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.FeedItem;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.pelvitec.Z7.common.f.CommonUtils;

/**
 * This class implements a persistence back-end based on Android content providers
 */
public class PersistenceStore extends PersistentStore 
{
	/**
	 * Taken from the context once in the constructor and shared by every query, insert, update and
	 * delete below.
	 */
	ContentResolver resolver;
	
	/** a context is needed to reach to Android DB */
	private Context context;

	/**
	 * kind, accountId and name used throughout are inherited. The resolver is cached here so later
	 * calls need no context lookup.
	 */
	public PersistenceStore(Context context, int type, int id)
	{
		super(type, id);
		this.context = context;
		Z7Logger.finest("ANPersistenceCore", "Store created :::" + name);
		resolver = this.context.getContentResolver();
	}
	
	/**
	 * Settings (-1) and the sync transaction log (5) share one URI and are told apart by the type
	 * column that write sets. Any kind not listed throws, so every method that calls this fails
	 * the same way for unmapped kinds.
	 */
	Uri getContentUri()
	{
		Uri contentUri = null;
		switch (this.kind)
		{
			case 1: // synced folders
				contentUri = Folders.foldersUri;
				break;
			case 4: // synced items
				contentUri = SyncContract.syncUri;
				break;
			case -1: // settings
			case 5: // sync transaction log
				contentUri = Settings.settingsUri;
				break;
			case 6: // pending transactions
				contentUri = Pending.pendingUri;
				break;
			case 19: // feed channels
				contentUri = FeedChannels.CONTENT_URI;
				break;
			case 20: // feed items
				contentUri = FeedItems.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("uri not defined for content type " + kind);
		}

		return contentUri;
	}
	
	/**
	 * The '?' placeholders are filled from a separate argument array, in the order they appear.
	 */
	String accountAndIdSelection = "account_id=? AND _id=?";

    /**
     * Used by the transaction log upsert, with arguments in the order account id, row (as
     * content_id), then type 3.
     */
    String contentSelection = "account_id=? AND content_id=? AND type=?";
    
    /**
     * Selects by primary key, with the row number as the only argument; used by the feed channel
     * lookup.
     */
    String folderIdSelection = "_id=?";
    
    String itemIdSelection = "_id=?";

	/**
	 * row -1 means insert: the provider returns a URI ending in the new id, which is parsed and
	 * returned, so a URI ending in /42 gives 42. Any other row updates the row with that id and
	 * returns row unchanged. If that update hits zero or several rows, this is only logged, and
	 * the result does not show it.
	 */
	private int saveRecord(int row, ContentValues values)
	{
		Uri uri = getContentUri();
		
		if (row == -1)
		{
			Uri idUri = resolver.insert(uri, values);
			Z7Logger.info("ANPersistenceCore", "New settings item added:" + idUri + " DATA:" + idUri.getLastPathSegment());
			row = Integer.parseInt(idUri.getLastPathSegment());

		}
		else
		{
			// The id is written straight into the selection. SQLite column names are
			// case-insensitive, so _ID matches the _id column.
			int affected = resolver.update(uri, values, "_ID=" + row, null);
			Z7Logger.info("ANPersistenceCore", "Sync item update.");
			if (affected != 1)
			{
				Z7Logger.severe("ANPersistenceCore", "!Error updating record " + row);
			}
		}
		
		return row;
	}
	
	/**
	 * Upsert: tries an update with the given selection first and inserts the same values when
	 * nothing matched. The result therefore means two things: the number of updated rows when a
	 * match existed, or the new row id from saveRecord after an insert. More than one match is
	 * logged but left in place.
	 */
	private int updateWhere(String where, String[] args, ContentValues values)
	{
		Uri uri = getContentUri();
		int affected = resolver.update(uri, values, where, args);
		
		Z7Logger.info("ANPersistenceCore", "item update. " + uri);
		
		if (affected == 0)
		{
			affected = saveRecord(-1, values);
		}
		else if (affected != 1)
		{
			Z7Logger.warning("ANPersistenceCore", "!are you sure this was intended? " + affected + " - " + uri);
		}

		return affected;
	}

	/**
	 * Persists one record for this store's kind and returns what the chosen path yields: a row id
	 * from saveRecord, an updateWhere result, or the feed provider's insert or update result. row
	 * -1 asks for a new record; otherwise it names an existing row, except for the transaction
	 * log, where it is the content id key. An object of the wrong class fails with
	 * ClassCastException or IllegalArgumentException.
	 */
	@Override
	int write(int row, Object new_settings) throws StoreException, IOException 
	{
		switch (kind)
		{
			case 1: // synced folders
				Z7Logger.fine("ANPersistenceCore", "Folder:" + new_settings);
				// These column-to-field pairings (status to folder_id, type to special_id, key to
				// name) must match the positions queryRecord reads when it rebuilds the
				// SyncFilter.
				SyncFilter filter = (SyncFilter) new_settings;
				ContentValues values = new ContentValues();
				values.put("account_id", accountId);
				values.put("folder_id", filter.status);
				values.put("special_id", filter.type);
				values.put("name", filter.key);
				values.put("kept_in_sync", filter.enabled);
				return saveRecord(row, values);
				
			case 13: // calendar events
				Z7Logger.info("ANPersistenceCore", "Calendar:" + new_settings);
				// Only logged; the break leads to the IllegalArgumentException at the end of the
				// method.
				break;
				
			case 4: // synced items
				SyncMapItem syncItem = (SyncMapItem) new_settings;
				// the owner id packs the account id in the low byte and the content id above it
				int accountId = this.accountId & 0xFF;
				// Example: accountId 0x0305 gives account 0x05 and content 0x03; bits above the
				// low 24 are dropped by the mask.
				int contentId = (this.accountId & 0xFFFF00) >> 8;
				ContentValues cv = new ContentValues();
				cv.put("sync_id", syncItem.getItemId());
				// The native id key must be a decimal string; a non-numeric key throws
				// NumberFormatException out of write.
				cv.put("local_id", Integer.parseInt(syncItem.getNativeId().getKey()));
				cv.put("date_type", syncItem.getDataType());
				// extra_folder_id comes from whichever identifier class the native id is. Anything
				// else falls to the last branch and must be a SyncItemIdentifier, or the cast
				// fails. readSyncItem passes this column back as the extraFolderId of either
				// identifier it builds.
				if (syncItem.getNativeId() instanceof FolderIdentifier)
				{
					cv.put("extra_folder_id", ((FolderIdentifier) syncItem.getNativeId()).getSpecialId());
				}
				else if (syncItem.getNativeId() instanceof FeedFolderIdentifier)
				{
					cv.put("extra_folder_id", ((FeedFolderIdentifier)syncItem.getNativeId()).getFeedId());
				}
				else if (syncItem.getNativeId() instanceof CalendarFolderIdentifier)
				{
					cv.put("extra_folder_id", ((CalendarFolderIdentifier)syncItem.getNativeId()).getNativeId());
				}
				else
				{
					cv.put("extra_folder_id", ((SyncItemIdentifier) syncItem.getNativeId()).getParentFolder());
				}
				cv.put("content_id", contentId);
				cv.put("account_id", accountId);
				cv.put("folder_id", syncItem.getFolderId());
				cv.put("local_count", syncItem.getLocalCounter());
				cv.put("remote_count", syncItem.getRemoteCounter());
				cv.put("state_flags", syncItem.getFlags());
				// Stored as a serialized blob, which readSyncItem deserializes and casts back to
				// ChangeKeySerializer.
				cv.put("change_key", DataSerializer.serialize(syncItem.getRemoteId()));
				return saveRecord(row, cv);

			case -1: // settings
				Z7Logger.info("ANPersistenceCore", "Settings kind=" + kind + "::Row:" + row + "," + new_settings.getClass() + "," + new_settings);
				// Any Setting that is not a SettingValue is treated as SettingLimits below, so
				// another subclass would fail the cast.
				if (!(new_settings instanceof Setting))
				{
					throw new IllegalArgumentException("TYPE_SETTINGS must provide settings " + new_settings);
				}
    
				// set the setting type of this object
				int settingType = -1;
				if (new_settings instanceof SettingValue)
				{
					settingType = 1;
				}
				else
				{
					settingType = 2;
				}

				// basic setting data
				Setting setC = (Setting) new_settings;
				cv = new ContentValues();
				cv.put("content_id", setC.getContentType());
				cv.put("context_id", setC.getContext());
				cv.put("property", setC.getProperty());
				cv.put("type", settingType);

				// setting type specific data
				if (settingType == 1)
				{
    				cv.put("value", DataSerializer.serialize(((SettingValue) new_settings).getValue()));
    				cv.put("desc", ((SettingValue) new_settings).describe());
				}
				else if (settingType == 2)
				{
    				Object min = ((SettingLimits) new_settings).getMin();
    				Object max = ((SettingLimits) new_settings).getMax();
    				cv.put("value", DataSerializer.serialize(min));
    				cv.put("value2", DataSerializer.serialize(max));
    				// For min 1 and max 10 desc becomes "1 - 10"; a null bound prints as "null".
    				cv.put("desc", "" + min + " - " + max);
				}

				// full setting data (SettingValue or SettingLimits)
				cv.put("value", DataSerializer.serialize(new_settings));
				return saveRecord(row, cv);
				
			case 5: // sync transaction log
				if (!(new_settings instanceof FeedEntry))
				{
					throw new IllegalArgumentException("TYPE_SYNC_TX_LOG must provide settings " + new_settings);
				}
				
				ContentValues cv2 = new ContentValues();
				cv2.put("value", DataSerializer.serialize(new_settings));
				cv2.put("account_id", this.accountId);
				// The caller's row is used as the content id key, not as a database row. The
				// upsert below inserts only when no entry matches account, row and type 3.
				cv2.put("content_id", row);
				cv2.put("desc", "Sync_TX");
				cv2.put("type", 3);
				String args[] = { String.valueOf(this.accountId),  String.valueOf(row), String.valueOf(3) };

				// Returns an updated row count when an entry existed, or the new row id when one
				// was inserted.
				return updateWhere(contentSelection, args, cv2);
				
			case 6: // pending transactions
				Z7Logger.info("ANPersistenceCore", "TYPE_PENDING_TX::Row:" + row + "," + new_settings.getClass() + "," + new_settings);

				if (!(new_settings instanceof PendingUpdate))
				{
					throw new IllegalArgumentException("TYPE_PENDING_TX must provide settings " + new_settings);
				}
				
				PendingUpdate pfu = (PendingUpdate) new_settings;
				ContentValues cv3 = new ContentValues();
				// endId is kept in the type column, and queryRecord reads it back into endId.
				cv3.put("type", pfu.endId);
				// Each blob column holds one field: folder_id the folder, si_item the request,
				// si_ck the message and si_id the change. queryRecord deserializes the same
				// columns back into the same fields.
				cv3.put("folder_id", DataSerializer.serialize(pfu.folder));
				cv3.put("si_item", DataSerializer.serialize(pfu.request));
				cv3.put("si_ck", DataSerializer.serialize(pfu.message));
				cv3.put("si_id", DataSerializer.serialize(pfu.change));
				return saveRecord(row, cv3);
				
			case 19: // feed channels
			    // Channels go through the feed provider rather than the resolver; an insert
			    // returns the provider's result directly.
			    ContentValues cv4 = toFeedFolderValues((EmailProperties)new_settings);
			    int updated;
			    if (row == -1)
			    {
			        return FeedSyncDataStore.getFeedProvider().insertChannel(cv4);
			    }
			    else
			    {
			        // row is not passed on. Which channel is updated depends on the values, which
			        // carry _id only when the folder has a LOCAL_ID field. The update count, not
			        // the row, is returned.
			        updated = FeedSyncDataStore.getFeedProvider().updateChannel(cv4);
			        Z7Logger.info("ANPersistenceCore", "Feed Folder update.");
			        if (updated != 1)
			        {
			            Z7Logger.severe("ANPersistenceCore", "!Error updating feed folder record " + row);
			        }
			        return updated;
	            }
                
            case 20: // feed items
                // Same pattern as channels: an insert returns the provider's result, and an update
                // returns the count of rows changed.
                ContentValues cv5 = toFeedItemValues((FeedItem)new_settings);
                if (row == -1)
                {
                    return FeedSyncDataStore.getFeedProvider().insertItem(cv5);
                }
                else
                {
                    updated = FeedSyncDataStore.getFeedProvider().updateItem(cv5);
                    Z7Logger.info("ANPersistenceCore", "Feed item update.");
                    if (updated != 1)
                    {
                        Z7Logger.severe("ANPersistenceCore", "!Error updating feed item record " + row);
                    }
                    return updated;
                }

            default:
            {
                Z7Logger.info("ANPersistenceCore", "mapping for " + kind + " not found.");
                break;
            }
		}
		
		// Reached for kind 13 and any unmapped kind; each such write ends in
		// IllegalArgumentException after a log line.
		Z7Logger.finest("ANPersistenceCore", "setRecord.super: Row:" + row + "for " + storeName(kind, accountId) + " Object:" + new_settings);
		throw new IllegalArgumentException("this is not supported anymore.");
	}
	
	/**
	 * Only a byte[] result is deserialized; other objects from queryRecord pass through as built.
	 * If deserializing fails, the error is logged and the raw bytes are returned rather than null.
	 */
	@Override
	public Object read(int row)
	{
		Object result  = queryRecord(row);
		if (result instanceof byte[])
		{
			try
			{
				result = DataSerializer.deserialize((byte[]) result);
			}
			catch (Exception ex)
			{
				Z7Logger.severe("ANPersistenceCore", "Error in deSerializing byte content", ex);
			}
		}
		
		return result;
	}

	/**
	 * Runs the query for this kind and turns the first matching row into an object, or null when
	 * no row matches or the kind is not handled. Any exception, including one from a null cursor
	 * or a failed deserialize, is logged and turns into null. The cursor is closed in every case.
	 */
	private Object queryRecord(int row)
	{
		Object result = null;
		
		Cursor records = null;
		try
		{
			switch (kind)
			{
				case 1: // synced folders
					String[] args = { String.valueOf(accountId),  String.valueOf(row) };
					String[] folderProjection = { "_id", "account_id", "folder_id", "name", "special_id", "count", "kept_in_sync" };
					// Matching both account and _id means a row owned by another account reads as
					// absent. The reads below go by position in folderProjection.
					records = resolver.query(getContentUri(), folderProjection, accountAndIdSelection, args, null);
					if (records.moveToFirst()) 
					{
        				int accountId = records.getInt(1);
        				String name = records.getString(3);
        				int folderId = records.getInt(2);
        				int specialId = records.getInt(4);
        				// Only a stored 1 counts as in sync; 0 or any other value is false.
        				boolean inSync = records.getShort(6) == 1 ? true : false;
    					result = new SyncFilter(accountId, name, folderId, specialId, inSync);
    					((SyncFilter)result).id = (int)records.getLong(0);
					}
					break;

				case 13: // calendar events
					Z7Logger.fine("ANPersistenceCore", "Celendar get to record " + row);
					Z7Logger.severe("ANPersistenceCore", "shoudl not get here. Calendar Events");
					break;
					
				case 4: // synced items
					String[] syncProjection = { "_id", "folder_id", "content_id", "sync_id", "account_id", "local_count",
							"remote_count", "state_flags", "change_key", "local_id", "date_type", "extra_folder_id" };
					// Unlike the folder lookup, this selects by _id alone, with no account filter.
					records = resolver.query(SyncContract.syncUri, syncProjection, "_id=" + row, null, null);
					if (records.moveToFirst()) 
					{
					    result = readSyncItem(records);
					}
					break;

				case 5: // sync transaction log
					Z7Logger.fine("ANPersistenceCore", "sync_tx_log get for id (record) " + row);
					// Type 3 singles out log entries in the shared settings table, and row is
					// matched against content_id as write stores it.
					String dbQuery = "Settings.account_id=" + accountId + " AND Settings.content_id=" + row
							+ " AND Settings.type=3";
					String[] proj = {"value"};
					records = resolver.query(Settings.settingsUri, proj, dbQuery, null, null);
					
					if (records.moveToFirst()) 
					{
                        result = DataSerializer.deserialize(records.getBlob(0));
        			}
					else 
					{
						// A missing entry yields an empty FeedEntry rather than null, so this kind
						// returns a log object unless the query throws.
						result = new FeedEntry();
					}

					break;
					
				case 6: // pending transactions
					Z7Logger.fine("ANPersistenceCore", "TYPE_PENDING_TX get to record " + row);
					String[] pendingProjection = { "_id", "type", "folder_id", "si_id", "si_item", "si_ck" };
					records = resolver.query(Pending.pendingUri, pendingProjection, "_id=" + row, null, null);
					if (records.moveToFirst()) 
					{
                        PendingUpdate details = new PendingUpdate();
                        details.startId = records.getInt(0);
                        details.endId = records.getInt(1);
                        // A blob holding the wrong class throws ClassCastException here, which the
                        // handler below turns into null.
                        details.folder = (FolderIdentifier) DataSerializer.deserialize(records.getBlob(2));
                        details.change = (ChangeKeySerializer) DataSerializer.deserialize(records.getBlob(3));
                        details.request = (SyncMapItem) DataSerializer.deserialize(records.getBlob(4));
                        details.message = (SyncItemIdentifier) DataSerializer.deserialize(records.getBlob(5));
                        result = details;
                        Z7Logger.finest("ANPersistenceCore", "Return setting " + details);
                    }
					break;
					
				case 19: // feed channels
				    result = queryFeedFolderRecord(row);
				    break;
				case 20: // feed items
                    result = queryFeedItemRecord(row);
                    break;
				default:
					break;
			}

		}
	    catch (Exception e)
		{
	        Z7Logger.warning("ANPersistenceCore", "getRecord ignored for row " + row + storeName(kind, accountId), e);
	        result = null;
		}
	    finally
	    {
	    	if (records != null)
	    	{
	    		records.close();
	    	}
	    }
	    return result;
	}

    /**
     * Shared by queryRecord and list, so both projections must keep this column order: _id,
     * folder_id, content_id, sync_id, account_id, local_count, remote_count, state_flags,
     * change_key, local_id, date_type, extra_folder_id. dataType 1 builds the native id as a
     * folder through FolderFactory; any other type builds a SyncItemIdentifier. Errors from
     * deserializing change_key propagate to the caller.
     */
    private Object readSyncItem(Cursor records) throws IOException {
        int rowId = records.getInt(0);
        int folderId = records.getInt(1);
        short dataType = records.getShort(10);
        short contentId = records.getShort(2);
        int syncId = records.getInt(3);
        int accountId = records.getInt(4);
        short localCounter = records.getShort(5);
        short remoteCounter = records.getShort(6);
        short flags = records.getShort(7);
        int localId = records.getInt(9);
        int extraFolderId = records.getInt(11);
        ChangeKeySerializer remoteId = (ChangeKeySerializer)DataSerializer.deserialize(records.getBlob(8));
        ItemKey nativeId;
        if (dataType == 1)
        {
            nativeId = FolderFactory.createFolder(contentId, localId, extraFolderId, rowId);
        }
        else
        {
            nativeId = new SyncItemIdentifier(localId, extraFolderId, rowId, contentId, accountId);
        }
        return new SyncMapItem(folderId, syncId, nativeId, remoteId, dataType, localCounter, remoteCounter, flags);
    }

    /**
     * Rebuilds a channel as an EmailProperties, storing each column in a differently named
     * property (title in from, link in subject, description in to, and so on), the reverse of
     * toFeedFolderValues. Query errors are not caught here; they reach queryRecord's handler.
     */
    private Object queryFeedFolderRecord(int row)
    {
        Object result = null;

        String[] args = { String.valueOf(row)};
        Cursor records = null;
        try
        {
            records = resolver.query(getContentUri(), CHANNEL_COLUMNS, folderIdSelection, args, null);
            if (records.moveToFirst())
            {
                EmailProperties folder = new EmailProperties();
                
                folder.setFrom(records.getString(COLUMN_TITLE));
                folder.setFeedLink(records.getString(COLUMN_FEED_LINK));
                folder.setSubject(records.getString(COLUMN_LINK));
                folder.setTo(records.getString(COLUMN_DESCRIPTION));
                folder.setBody(records.getString(COLUMN_LANGUAGE));
                folder.setBodyType(records.getString(COLUMN_COPYRIGHT));
                // isNew is read into the read flag; any non-zero value is true.
                folder.setRead(records.getInt(COLUMN_ISNEW) == 0 ? false : true);
                folder.setCc(records.getString(COLUMN_IMAGE_URL));
                folder.setFlags(records.getInt(COLUMN_TTL));
                String cats = records.getString(COLUMN_CATEGORY);
                // Categories are one comma-joined string; null or empty leaves the attachments
                // unset.
                if (cats != null && cats.length() > 0) {
                    folder.setAttachments(CommonUtils.split(cats, ","));
                }
                // One Calendar is reused for all three dates; each getTime returns a separate
                // Date, so earlier values are not changed.
                Calendar cal = Calendar.getInstance();
                try {
                    // Dates are stored as epoch milliseconds, and 0 or a negative value means
                    // none. A read error is swallowed, so only that date stays unset.
                    long subDate = records.getLong(COLUMN_SUBDATE);
                    if (subDate > 0) {
                        cal.setTimeInMillis(subDate);
                        folder.setLastModified(cal.getTime());
                    }
                }
                catch (Exception ex) {
                    
                }

                try {
                    long pubDate = records.getLong(COLUMN_PUBDATE);
                    if (pubDate > 0) {
                        cal.setTimeInMillis(pubDate);
                        folder.setDate(cal.getTime());
                    }
                }
                catch (Exception ex) {
                    
                }

                try {
                    long lastBuildDate = records.getLong(COLUMN_LAST_BUILD_DATE);
                    if (lastBuildDate > 0) {
                        cal.setTimeInMillis(lastBuildDate);
                        folder.setReceivedDate(cal.getTime());
                    }

                } catch (Exception ex) {
                    
                }
                result = folder;
            }
            
        }
        finally
        {
            if (records != null)
            {
                records.close();
            }
        }
        return result;
    }
	
    /**
     * Same approach for feed items: columns are read at the ITEM_COLUMN_ positions into a
     * FeedItem, undoing toFeedItemValues, and query errors reach queryRecord's handler.
     */
    private Object queryFeedItemRecord(int row)
    {
        Object result = null;

        String[] args = { String.valueOf(row)};
        Cursor records = null;
        try
        {
            records = resolver.query(getContentUri(), ITEM_COLUMNS, itemIdSelection, args, null);
            if (records.moveToFirst())
            {
                FeedItem item = new FeedItem();
                item.setFolderId(records.getInt(ITEM_COLUMN_CHANNEL_ID));
                item.setTitle(records.getString(ITEM_COLUMN_TITLE));
                item.setLink(records.getString(ITEM_COLUMN_LINK));
                item.setDescription(records.getString(ITEM_COLUMN_DESCRIPTION));
                item.setImageUrl(records.getString(ITEM_COLUMN_IMAGE_URL));
                // A zero isUnread means read; any other value means unread.
                item.setUnread(records.getInt(ITEM_COLUMN_IS_UNREAD) == 0 ? false : true);
                String cats = records.getString(ITEM_COLUMN_CATEGORY);
                if (cats != null && cats.length() > 0) {
                    item.setCategories(CommonUtils.split(cats, ","));
                }
                Calendar cal = Calendar.getInstance();
                try {
                    long pubDate = records.getLong(ITEM_COLUMN_PUBDATE);
                    if (pubDate > 0) {
                        cal.setTimeInMillis(pubDate);
                        item.setDate(cal.getTime());
                    }
                }
                catch (Exception ex) {
                    
                }
                
                result = item;
            }
            
        }
        finally
        {
            if (records != null)
            {
                records.close();
            }
        }
        return result;
    }

	/**
	 * Deletes the record at row and reports whether anything was removed. Feed items go through
	 * the feed provider; sync items and channels go through a delete on the id-suffixed URI. Any
	 * other kind throws after a warning.
	 */
	@Override
	public boolean remove(int row)
	{
        int count = 0;
        Uri uri = null;
                
        switch (kind)
        {
            case 20: // feed items
                int feedId = -1;
                
                Cursor records = null;
                try {
                    // The feed provider's delete needs the owning channel, so its id is looked up
                    // first.
                    records =  resolver.query(getContentUri(),  
                                new String[] {"channel_id"},
                                "_id=" + row,
                                null,
                                null);
                    // A null cursor is handled here and counts as a missing row.
                    if (records != null && records.moveToFirst()) {
                        feedId = records.getInt(0);
                    }
                    else {
                        feedId = -1;
                    }
                }
                finally {
                    if (records != null) {
                        records.close();
                    }
                }

                // A missing row, or a channel id of 0 or less, deletes nothing and returns false.
                if (feedId > 0) {
                    count = FeedSyncDataStore.getFeedProvider().deleteItem(row, feedId);
                }
                return count != 0;
            case 4: // synced items
                // withAppendedId turns the base URI and row 42 into one ending in /42, so the
                // delete targets that single row with no selection.
                uri = ContentUris.withAppendedId(getContentUri(), row);
                break;
            case 13: // calendar events
                uri = ContentUris.withAppendedId(getContentUri(), row);
                break;
            case 19: // feed channels
                uri = ContentUris.withAppendedId(getContentUri(), row);
                break;
                
            default:
                Z7Logger.warning("ANPersistenceCore", "removeRecord ignored for row " + row);
                throw new IllegalArgumentException("this is not supported anymore.");
        }
        
        count = resolver.delete(uri, null, null);
        
        Z7Logger.finest("ANPersistenceCore", "Record removed :" + count + " at row " + row + " at store " + name );
        
        return count != 0;
	}


	/**
	 * Lists every sync map item for this store's account and content pair; any other kind returns
	 * null.
	 */
	@Override
	public List list()
	{
		List ret = null;
		Cursor records = null;
		try {
			switch (kind)
			{
				case 4: // synced items
					int accountId = this.accountId & 0xFF;
					int contentId = (this.accountId & 0xFFFF00) >> 8;
					// Uses the same unpacking as write, so the list matches exactly the rows
					// written for this owner.
					String query = "content_id=" + contentId + " AND account_id=" + accountId;
					String[] projection = { "_id", "folder_id", "content_id", "sync_id", "account_id", "local_count",
							"remote_count", "state_flags", "change_key", "local_id", "date_type", "extra_folder_id" };
					try
					{
						records = resolver.query(getContentUri(), projection, query, null, null);
						// If the query itself throws, ret stays null. A failure partway through
						// the loop returns the items read so far, because the exception is caught
						// outside the loop.
						ret = new ArrayList();
						while (records.moveToNext()) 
						{
	                        ret.add(readSyncItem(records));
	                    }
					}
		            catch (Exception e)
					{
		                Z7Logger.severe("ANPersistenceCore", "getRecords()", e);
					}
					break;
				default:
					break;
			}
		}
		finally {
			if (records != null) {
				records.close();
			}
		}
		return ret;
	}

	/**
	 * Removes every sync map item for the account and content pair packed in accountId. Errors are
	 * logged, not thrown, and other kinds do nothing.
	 */
	@Override
	void destroyStore() 
	{
		switch (kind)
		{
			case 4: // synced items
				int accountId = this.accountId & 0xFF;
				int contentId = (this.accountId & 0xFFFF00) >> 8;
				String query = "content_id=" + contentId + " AND account_id=" + accountId;
				try
				{
					resolver.delete(getContentUri(), query, null);
				}
	            catch (Exception e)
				{
	                Z7Logger.severe("ANPersistenceCore", "destroyStore()", e);
				}

				break;
			default:
				Z7Logger.finest("ANPersistenceCore", "not in use. destroyStore()");
				break;
		}
	}
	
	/**
	 * Maps an EmailProperties channel onto feed channel columns, reusing email-style properties
	 * for feed fields; queryFeedFolderRecord reverses each pairing. _id is included only when
	 * LOCAL_ID is present, and dates and categories are left out when null.
	 */
	ContentValues toFeedFolderValues(EmailProperties folder)
	{
	    ContentValues cv = new ContentValues();
	    cv.put("title", folder.getFrom());
	    cv.put("feedLink", folder.getFeedLink());
	    cv.put("link", folder.getSubject());
	    cv.put("description", folder.getTo());
	    cv.put("language", folder.getBody());
	    cv.put("copyright", folder.getBodyType());
	    cv.put("image_url", folder.getCc());
	    cv.put("ttl", folder.getFlags());
	    if (folder.hasField(ContactFields.LOCAL_ID))
	    {
	        cv.put("_id", folder.getInt(ContactFields.LOCAL_ID, -1));
	    }
	    if (folder.getDate() != null)
	    {
	        // Dates go in as epoch milliseconds, matching the getLong reads on the way back.
	        cv.put("pubDate", folder.getDate().getTime());
	    }
	    if (folder.getReceivedDate() != null)
	    {
	        cv.put("lastBuildDate", folder.getReceivedDate().getTime());
	    }
	    if (folder.getAttachments2() != null)
	    {
	        // Joined with commas and split on commas when read, so a category that itself contains
	        // a comma comes back as two.
	        cv.put("category", CommonUtils.join(folder.getAttachments2(), ","));
	    }
	    if (folder.getLastModified() != null)
	    {
    	    cv.put("subDate", folder.getLastModified().getTime());
	    }
	    // The read flag is stored in isNew, and queryFeedFolderRecord puts isNew back into the
	    // read flag.
	    cv.put("isNew", folder.isRead());
	    
	    return cv;
	}
	
    /**
     * Maps a FeedItem to feed item columns. channel_id links it to its channel and is what remove
     * looks up before deleting. Optional fields are added only when set.
     */
    ContentValues toFeedItemValues(FeedItem item)
    {
        ContentValues cv = new ContentValues();
        cv.put("title", item.getTitle());
        cv.put("description", item.getDescription());
        cv.put("link", item.getLink());
        cv.put("image_url", item.getImageUrl());
        cv.put("channel_id", item.getFolderId());
        cv.put("isUnread", item.isUnread());
        if (item.hasField(ContactFields.LOCAL_ID))
        {
            cv.put("_id", item.getInt(ContactFields.LOCAL_ID, -1));
        }
        if (item.getCategories() != null)
        {
            cv.put("category", CommonUtils.join(item.getCategories(), ","));
        }
        if (item.getDate() != null)
        {
            cv.put("pubDate", item.getDate().getTime());
        }
        
        return cv;
    }
	
	/**
	 * Column order for channel queries. The COLUMN_ constants below are positions in this array,
	 * so adding or reordering a name shifts every read. created and modified are fetched but have
	 * no constant and are not read.
	 */
	public static final String CHANNEL_COLUMNS[] = { "_id",
		"title",
		"feedLink",
		"link",
		"description",
		"language",
		"copyright",
		"isNew",
		"image_url",
		"ttl",
		"category",
		"subDate",
		"pubDate",
		"lastBuildDate",
		"created",
		"modified" };

	private static final int COLUMN_TITLE 	= 1;
	private static final int COLUMN_FEED_LINK 	= 2;
	private static final int COLUMN_LINK 	= 3;
	private static final int COLUMN_DESCRIPTION 	= 4;
	private static final int COLUMN_LANGUAGE 	= 5;
	private static final int COLUMN_COPYRIGHT 	= 6;
	private static final int COLUMN_ISNEW 	= 7;
	private static final int COLUMN_IMAGE_URL 	= 8;
	private static final int COLUMN_TTL 	= 9;
	private static final int COLUMN_CATEGORY 	= 10;
	private static final int COLUMN_SUBDATE 	= 11;
	private static final int COLUMN_PUBDATE 	= 12;
	private static final int COLUMN_LAST_BUILD_DATE 	= 13;
	
	/**
	 * Column order for feed item queries. The ITEM_COLUMN_ constants below are positions in this
	 * array, and created and modified are not read.
	 */
	public static final String ITEM_COLUMNS[] = { "_id",
		"channel_id",
		"title",
		"link",
		"description",
		"image_url",
		"isUnread",
		"category",
		"pubDate",
		"created",
		"modified" };
	
	/**
	 * Position 0 (_id) has no constant; the item lookup selects on it instead of reading it.
	 */
	private static final int ITEM_COLUMN_CHANNEL_ID 	= 1;
	private static final int ITEM_COLUMN_TITLE 	= 2;
	private static final int ITEM_COLUMN_LINK 	= 3;
    private static final int ITEM_COLUMN_DESCRIPTION    = 4;
    private static final int ITEM_COLUMN_IMAGE_URL    = 5;
    private static final int ITEM_COLUMN_IS_UNREAD    = 6;
    private static final int ITEM_COLUMN_CATEGORY    = 7;
    private static final int ITEM_COLUMN_PUBDATE    = 8;
}
