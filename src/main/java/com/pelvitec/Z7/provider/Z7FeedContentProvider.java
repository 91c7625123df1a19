/*
 * Exposes feed channels, feed items and feed search results from z7feed.db. The ContentProvider
 * insert, update and delete entry points return 0 or null and change nothing. All writing goes
 * through the public synchronized helpers, which stamp time columns, write through
 * FeedDatabaseHelper and then call notifyChange on the matching CONTENT_URI. Each cursor returned
 * by query is registered for notifications on its request URI. Channel changes also pass through
 * sendFeedBroadcast, which currently only logs.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvitec.Z7.service.feed.FeedChannels;
import com.pelvitec.Z7.service.feed.FeedItems;
import com.pelvitec.Z7.service.feed.FeedSearch;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;

import java.util.List;

public class Z7FeedContentProvider extends ContentProvider {
	private static final String LOG_TAG = "Z7FeedContentProvider";
	/**
	 * While this is true, sendFeedBroadcast logs the intent and then returns before sending it.
	 */
	private static final boolean BROADCASTING_DISABLED = true;
	
	FeedDatabaseHelper dbHelper;
	UriMatcher uriMatcher;
	
	public Z7FeedContentProvider() {
		// Codes ending in 001 match a whole table. Codes ending in 002 match the same table
		// followed by one numeric id segment.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feedchannels", 4001);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feedchannels" + "/#", 4002);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feeditems", 5001);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feeditems" + "/#", 5002);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feedsearch", 6001);
		uriMatcher.addURI("com.valrevio.Z7.provider.feed", "feedsearch" + "/#", 6002);
	}
	
   /*   
    * Start up code
    */   
	public boolean onCreate() {
		dbHelper = new FeedDatabaseHelper(getContext());
		// Opening the writable database here makes FeedDatabaseHelper create the tables at startup
		// instead of on the first query.
		dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = uriMatcher.match(uri);
		switch (match) {
		// No break here: each id case adds "_id=<id>" and then falls through to its table case,
		// which sets the table and the default sort. For example, feeditems/42 has path segments
		// ["feeditems","42"], so it yields feeditems WHERE _id=42 sorted by channel_id.
		case 4002:
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
		case 4001:
		{
			qb.setTables("feedchannels");
			// The default sort applies only when the caller passes a null or blank order.
			if (sortOrder == null || sortOrder.trim().length() == 0) {
				sortOrder = "title";
			}
		}		
		break;
		case 5002:
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
		case 5001:
		{
			qb.setTables("feeditems");
			if (sortOrder == null || sortOrder.trim().length() == 0) {
				sortOrder = "channel_id";
			}
		}		
		break;
		case 6002:
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
		case 6001:
		{
			qb.setTables("feedsearch");
			if (sortOrder == null || sortOrder.trim().length() == 0) {
				sortOrder = "title";
			}
		}		
		break;
		default:
			throw new UnsupportedOperationException ("Unknown URI request");
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);				
		} catch (Exception ex) {
			Z7Logger.severe("Z7FeedContentProvider", "Error executing query. " + ex);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type = "";
		int match = uriMatcher.match(uri);
		switch (match) {
		case 4002:
		case 4001:
			// Single-row URIs report the same directory type as the whole-table URI.
			type = "vnd.android.cursor.dir/vnd.seven.feedchannel";
		break;
		case 5002:
		case 5001:
			type = "vnd.android.cursor.dir/vnd.seven.feeditem";
		break;
		case 6002:
		case 6001:
			type = "vnd.android.cursor.dir/vnd.seven.feedsearch";
		break;
		default:
			throw new IllegalArgumentException("Unknow URI request");
		}
		return type;
	}
	
	public synchronized int insertChannel(ContentValues values) {
		// Overwrites any subDate, created, modified or isNew the caller put in values, and marks
		// the channel as new.
		final long now = System.currentTimeMillis();
		values.put("subDate", now);	
		values.put("created", now);
		values.put("modified", now);
		values.put("isNew", true);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final long chId = db.insert("feedchannels", null, values);
		// db.insert returns -1 on failure, so observers and the broadcast are triggered only for a
		// real row. The id is then cast to int.
		if (chId > 0) {
			final ContentResolver contentResolver = getContext().getContentResolver();
			contentResolver.notifyChange(FeedChannels.CONTENT_URI, null);
			sendFeedBroadcast("com.valrevio.Z7.FEED_CHANNEL_ADDED", "" + chId, 
										  values.getAsString("feedLink"));
		}
		return (int)chId;
	}
	
	public synchronized int updateChannel(ContentValues values) {
		int rows = 0;
		values.put("modified", System.currentTimeMillis());
		// values must carry _id. It is removed so the update uses it only in the WHERE clause and
		// never tries to rewrite the key.
		final long chId = values.getAsLong("_id");
		values.remove("_id");
		final String ch_url =  values.getAsString("feedLink");
		rows = dbHelper.getWritableDatabase().update("feedchannels", values, "_id" + "=" + chId , null);
		if (rows > 0) {
			final ContentResolver contentResolver = getContext().getContentResolver();
			contentResolver.notifyChange(FeedChannels.CONTENT_URI, null);
			sendFeedBroadcast("com.valrevio.Z7.FEED_CHANNEL_UPDATED", "" + chId, ch_url);
		}
		return rows;
	}
	
	public synchronized boolean deleteChannel(long chId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean deleted = false;		
		// ok becomes 2 only when delChannel > 0. An exception propagates after the finally block,
		// so the check below is never reached in that case.
		int ok = 0;
		if (db != null) {	
			db.beginTransaction();		
			try {
				// Items are deleted before their channel, inside the same transaction. If no
				// channel row matches, the transaction is not marked successful and the item
				// deletions are rolled back.
				int delItems = db.delete("feeditems", "channel_id" + "=" + chId, null);
				int delChannel = db.delete("feedchannels", "_id" + "=" + chId , null);
				Z7Logger.info(LOG_TAG, " DelItems: " + delItems + ", DelChannels: " + delChannel);
				if (delChannel > 0) {
					db.setTransactionSuccessful();
					ok++;
				}
			} finally {			
				db.endTransaction();
				ok++;					
			}			
			if (ok == 2) {
				deleted = true;
				final ContentResolver contentResolver = getContext().getContentResolver();
				contentResolver.notifyChange(FeedChannels.CONTENT_URI, null);
				contentResolver.notifyChange(FeedItems.CONTENT_URI, null);
				sendFeedBroadcast("com.valrevio.Z7.FEED_CHANNEL_DELETED", "" + chId, "");
			}
		}
		return deleted;
	}
	
	public synchronized int insertItem(ContentValues values) {
		final long now = System.currentTimeMillis();
		long channelId = values.getAsLong("channel_id");
		values.put("created", now);
		values.put("modified", now);
		// Every new item starts unread, and any created, modified or isUnread the caller supplied
		// is replaced.
		values.put("isUnread", true);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final long id = db.insert("feeditems", null, values); 
		return (int)id;
	}
	
	public synchronized int updateItem(ContentValues values) {
		values.put("modified", System.currentTimeMillis());
		// Any update marks the item unread again.
		values.put("isUnread", true);
		final long ch_id =  values.getAsLong("channel_id");
		final long id =  values.getAsLong("_id");
		values.remove("_id");
		// Both ids are removed from values so neither column is rewritten. Only _id selects the
		// row.
		values.remove("channel_id");
		int rows = dbHelper.getWritableDatabase().update("feeditems", 
																		 values, 
																		 "_id" + "=" + id , 
																		 null);
		return rows;
	}
		
	public synchronized int deleteItem(int itemId, int channelId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// Only itemId forms the selection; channelId plays no part in which row is removed.
		return db.delete("feeditems", "_id" + "=" + itemId, null);
	}
	
	public synchronized void insertSearchResults(List results) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// Each entry is a separate insert with no transaction, and earlier search rows are
			// kept. Observers get one notification after the loop.
			for (int i = 0; i < results.size(); i++) {
				FeedEntry res = (FeedEntry)results.get(i);
				ContentValues values = new ContentValues();
				values.put("link", res.getString(ContactFields.FEED_LINK));
				values.put("title", res.getString(ContactFields.FEED_TITLE));
				db.insert("feedsearch", null, values);
			}
			getContext().getContentResolver().notifyChange(FeedSearch.CONTENT_URI, null);
		}
	}
		
	public synchronized boolean clearAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean deleted = false;		
		int ok = 0;
		if (db != null) {
			db.beginTransaction();
			try {
				int delSearch = db.delete("feedsearch", null, null);
				// The selection "1" matches every row, just as the null selection above does.
				int delItems = db.delete("feeditems", "1", null);
				int delChannel = db.delete("feedchannels", "1", null);
				Z7Logger.info(LOG_TAG, " DelItems: " + delItems + ", DelChannels: " + delChannel);
				// If all three tables were already empty, nothing is committed and the method
				// returns false without notifying.
				if (delChannel + delItems + delSearch > 0) {
					db.setTransactionSuccessful();
					ok++;
				}
			} finally {			
				db.endTransaction();
				ok++;					
			}			
			if (ok == 2) {
				deleted = true;
				final ContentResolver contentResolver = getContext().getContentResolver();
				contentResolver.notifyChange(FeedChannels.CONTENT_URI, null);
				contentResolver.notifyChange(FeedItems.CONTENT_URI, null);
				contentResolver.notifyChange(FeedSearch.CONTENT_URI, null);
				// Passes "*" in place of a channel id, since every channel was removed.
				sendFeedBroadcast("com.valrevio.Z7.FEED_CHANNEL_DELETED", "*", "");
			}
		}
		return deleted;
	}
	
	/**
	 * Puts the channel id and link into the extras channel_id and feed_link, and logs the action
	 * at warning level before any sending.
	 */
	private void sendFeedBroadcast(String action, String channel_id, String link) {
		Intent upd_intent = new Intent(action);
		upd_intent.putExtra("channel_id", channel_id);
		upd_intent.putExtra("feed_link", link);	
		Z7Logger.warning(LOG_TAG,  "[Feed] " + " Action: " + action + ", Ch: " + channel_id + " , FeedLink: " + link);		
		if (BROADCASTING_DISABLED )
			return;
		getContext().sendBroadcast(upd_intent);
	}
}
