/*
 * Exposes the ping SQLite tables (contacts, sources, events, hotbutton, hotbuttonapp, services)
 * through content URIs, each mapped by the UriMatcher to an integer code that query, insert,
 * update, delete and getType switch on. Changes notify observers of the changed URI and, for event
 * URIs, also PingEvents.unreadUri. Writes made inside applyBatch share one transaction and defer
 * those notifications until it ends. Inserting or deleting events first resets relevance_state on
 * the affected contacts through the content resolver. Query failures are logged and yield a null
 * cursor rather than an exception.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvitec.Z7.common.contact.HotButtonAppContract;
import com.pelvitec.Z7.common.contact.HotButtonContract;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contact.PingServices;
import com.pelvitec.Z7.common.contact.PingSources;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

public class PingContentProvider extends ContentProvider{
	private PingDatabaseHelper dbHelper;
	private UriMatcher uriMatcher;

	public PingContentProvider() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingcontacts", 1);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingcontacts/deleteall", 100);		
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingcontacts/contactid/*", 4);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingcontacts/#", 3);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingcontacts/*", 2);
		
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingsources", 10);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingsources/#", 11);

		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents", 20);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/#", 21);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/contacts", 22);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/sourcekey/*", 23);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/id/*", 24);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/unread", 25);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/topn", 26);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingevents/hasunread", 27);
		
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "hotbuttonapp", 60);
		
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "hotbutton/app_id/*", 51);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "hotbutton/#/#", 52);
		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "hotbutton", 50);

		uriMatcher.addURI("com.valrevio.Z7.PingContentProvider", "pingservices", 70);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new PingDatabaseHelper(getContext());		
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String limit = null;
		String groupBy = null;

		switch(uriMatcher.match(uri)){
		case 3: // pingcontacts/#
			qb.setTables("contacts");
			// The # pattern matches only digits, so the raw segment keeps this clause numeric.
			qb.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 1: // pingcontacts
			qb.setTables("contacts");
			break;
		case 2: // pingcontacts/*
			// appendWhereEscapeString quotes the lookup key as an SQL literal instead of splicing
			// it in raw.
			qb.appendWhere("lookup_key=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			qb.setTables("contacts");
			break;
		case 11: // pingsources/#
			// No break: falls into case 10 to set the table, so the id filter is added on top of
			// the plain sources query.
			qb.appendWhere("_id="+uri.getPathSegments().get(1));
			
		case 10: // pingsources
			qb.setTables("sources");

			break;
		case 20: // pingevents
			qb.setTables("events");
			break;
		case 22: // pingevents/contacts
			qb.setTables("events");
			// Groups by fk_contact_id and returns right here, so the caller's sort order is not
			// applied and the cursor gets no notification URI.
			qb.setDistinct(true);						// returns only one row per distinct contact
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			try {
				return qb.query(db, projection, selection, selectionArgs, "fk_contact_id", null,null,null);
			}
			catch(Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "Error executing query. ",e);
				return null;
			}
		case 23: // pingevents/sourcekey/*
			qb.setTables("events");
			qb.appendWhere("source_key=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));	// Do it this way to avoid possible injection
			break;
		case 26: // pingevents/topn
			qb.setTables("events");
			limit="2"; //Must be associated with a order.  Limit 2
			break;
		case 25: { // pingevents/unread
			// Replaces the caller's selection and projection; the caller's selectionArgs must
			// supply the contact id for the single ?, and unacknowledged events are grouped per
			// service and service_type.
			selection = "fk_contact_id=?  AND acknowledged=0";
			projection = PingConstants.unreadCountProjection;
			qb.setTables("events");
			groupBy = "service , service_type";
			break;
		}
		case 27: { // pingevents/hasunread
			qb.setTables("events");
			// The caller's selection is replaced; with limit 1 the cursor holds at most one
			// unacknowledged event, so a non-empty cursor is the answer.
			selection = "acknowledged=0"; 
			limit="1";
			break;
		}
			
		case 51: // hotbutton/app_id/*
			// No break: falls into case 50 for the table, like the sources pair above.
			qb.appendWhere("app_id=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
		case 50: // hotbutton
			qb.setTables("hotbutton");
			break;
		case 60: // hotbuttonapp
			qb.setTables("hotbuttonapp");
			break;
		case 70: // pingservices
			qb.setTables("services");
			break;
		// The delete-all and hotbutton/#/# routes are not queryable, so they are rejected with the
		// unknown URIs.
		case 100:
		case 52:
		default:
			throw new  UnsupportedOperationException("Unknown URI request");
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			// If the query throws, c stays null and the caller receives null.
			c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		catch(Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "PingContentProvider", "Error executing query. ",e);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		long rowId = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch(uriMatcher.match(uri)){
		case 1: { // pingcontacts
			try {
				// Exceptions are caught only for contacts; a failed insert leaves rowId at -1 and
				// resultUri null, which becomes an SQLException below.
				rowId = db.insert("contacts", "", values);
				if(rowId>0) {
					resultUri = ContentUris.withAppendedId(PingContactsContract.PING_CONTACTS_URI, rowId);
				}
			}
			catch(Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while inserting contact: ",e);
			}
			break;
		}
		case 10: // pingsources
			rowId = db.insert("sources", "", values);
			if(rowId>0) {
				resultUri = ContentUris.withAppendedId(PingSources.sourcesUri, rowId);
			}
			break;
		case 20: // pingevents
			rowId = db.insert("events", "", values);
			if(rowId>0) {
				// A new event resets its contact's relevance_state to 0, the contact being found
				// by fk_contact_id in the inserted values.
				resetRelevanceState(values.getAsLong("fk_contact_id"), 0);
			    resultUri = ContentUris.withAppendedId(PingEvents.eventsUri, rowId);
			}
			break;
		case 50: { // hotbutton
			rowId = db.insert("hotbutton", "", values);
			if(rowId>0) {
				resultUri = ContentUris.withAppendedId(HotButtonContract.CONTENT_URI, rowId);
			}
			break;			
		}
		case 60: { // hotbuttonapp
			rowId = db.insert("hotbuttonapp", "", values);
			if(rowId>0) {
				resultUri = ContentUris.withAppendedId(HotButtonAppContract.CONTENT_URI, rowId);
			}
			break;			
		}
		case 70: { // pingservices
			rowId = db.insert("services", "", values);
			if(rowId>0) {
				resultUri = ContentUris.withAppendedId(PingServices.servicesUri, rowId);
			}
			break;			
		}
		default:
			throw new UnsupportedOperationException("Unknown URI request");
		}

		// Any route whose rowId was not positive ends here, so callers get an exception rather
		// than a null Uri.
		if(resultUri == null) {
			throw new SQLException("Failed to insert row into "+ uri);
		}
		notifyUnlessInBatch(db, uri);
		return resultUri;																
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
			case 1: // pingcontacts
				count = db.update("contacts", values, selection, selectionArgs);
				break;
			case 2: // pingcontacts/*
				count = db.update("contacts", values, 
							"lookup_key = ?", new String[] {uri.getPathSegments().get(1)});
				break;
			case 3: // pingcontacts/#
				count = db.update("contacts", values, 
							"_id=" + uri.getPathSegments().get(1), null);
				break;
			case 11: // pingsources/#
				count = db.update("sources", values, 
							"_id = " + uri.getPathSegments().get(1), null);
				break;
			case 20: // pingevents
				count = db.update("events", values, selection, selectionArgs);
				break;
			case 21: // pingevents/#
				count = db.update("events", values, 
							"_id=" + uri.getPathSegments().get(1), selectionArgs);
				break;
			case 50: // hotbutton
				count = db.update("hotbutton", values, selection, selectionArgs);
				break;
			case 60: // hotbuttonapp
				count = db.update("hotbuttonapp", values, selection, selectionArgs);
				break;
			case 70: // pingservices
				count = db.update("services", values, selection, selectionArgs);
				break;
			default: 
				// Unlike query and insert, unknown URIs raise IllegalArgumentException here.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "PingContentProvider", "updated " + count + " records");
		}
		notifyUnlessInBatch(db, uri);
		
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;

		switch(uriMatcher.match(uri)) {
			case 1: // pingcontacts
				// Without both a selection and args the delete is skipped and count stays 0, so a
				// bare pingcontacts delete cannot empty the table.
				if (null != selection && null != selectionArgs) {
					try {
						count = db.delete("contacts", selection, selectionArgs);
						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "PingContentProvider", "deleted contact count: " + count);
						}
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE))
							Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting ping contact: ", e);
					}
				}
			break;
			case 3: // pingcontacts/#
			try {
				count = db.delete("contacts", "_id="+uri.getPathSegments().get(1), null);
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", "deleted contact count: " + count); 
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting contact_by_id: ", e);
			}
			break;
			case 4: // pingcontacts/contactid/*
			try {
				count = db.delete("contacts", "contact_id=?", new String[] {uri.getPathSegments().get(2)});
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", "deleted contact count: " + count);
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting events: ", e);
			}
			break;
			case 20: // pingevents
				// Contacts are reset before the delete, because afterwards the events naming them
				// are gone and their fk_contact_id can no longer be found.
				resetContactsForEvents(selection, selectionArgs);
			try {
				count = db.delete("events", selection, selectionArgs);
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", "deleted event count: " + count);
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting events: ", e);
			}
			break;
			case 24: // pingevents/id/*
				// Segment 2 is a contact id here: every event of that contact is removed, not one
				// event by its own id.
				resetContactsForEvents("fk_contact_id=?", new String[] {uri.getPathSegments().get(2)});
			try {
				count = db.delete("events", "fk_contact_id=?", new String[] {uri.getPathSegments().get(2)});
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", "deleted event count: " + count);
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting events: ", e);
			}
			break;
			case 23: // pingevents/sourcekey/*
			try {
				resetContactsForEvents("source_key = ?", new String[] {uri.getPathSegments().get(2)});
				count = db.delete("events", "source_key = ?", new String[] {uri.getPathSegments().get(2)});
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", "deleted source event count: " + count);
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting event: ", e);
			}
			break;
			case 50: // hotbutton
				count = db.delete("hotbutton", selection, selectionArgs);
				break;
			case 100: // pingcontacts/deleteall
				// All six tables are cleared in one transaction; if any delete throws,
				// endTransaction without setTransactionSuccessful rolls them all back and count
				// stays 0.
				db.beginTransaction();
				try {
					db.delete("events", null, null);
					db.delete("contacts", null, null);
					db.delete("sources", null, null);
					db.delete("hotbutton", null, null);
					db.delete("hotbuttonapp", null, null);
					db.delete("services", null, null);
					db.setTransactionSuccessful();
				}catch(Exception e){
					if (Z7Logger.isLoggable(Level.SEVERE))
						Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while deleting all ping data: ", e);
				}
				finally{
					db.endTransaction();
				}
			break;
			default:
				throw new IllegalArgumentException("Unknow URI request");
		}
		notifyUnlessInBatch(db, uri);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList  ops) {
		ContentProviderResult returnObj[] = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "PingContentProvider", "ApplyBatch - DB is NULL !!");
			}
			return null;
		}

		// One result slot per operation; apply receives this array so later operations can use
		// back-references to earlier results.
		returnObj = new ContentProviderResult[ops.size()];

		//Collect change notification in a single Set and send out in the last finally stage
		HashSet<Uri> changedSet = new HashSet<Uri>();
		
		if(db != null) {
			db.beginTransaction();
			
			try {
				int i = 0;
				
				for(ContentProviderOperation operation:(ArrayList<ContentProviderOperation>)ops) {
					if (operation.isYieldAllowed()) {
						// Lets other threads use the database between operations: the transaction
						// may be committed and restarted, with a 200 ms sleep after yielding.
						db.yieldIfContendedSafely(200);
					}
					// apply calls back into insert, update or delete, whose notifyUnlessInBatch
					// stays silent because the transaction is open on this thread.
					returnObj[i] = operation.apply(this, returnObj, i);
					i++;
					changedSet.add(operation.getUri());
				}
				db.setTransactionSuccessful();
			}catch(Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "PingContentProvider", "Error in ApplyBatch", e);
				}
				// Any failure rolls the whole batch back, since setTransactionSuccessful was not
				// reached, and the caller gets null instead of partial results.
				returnObj = null;
			} finally {
				db.endTransaction();

				// Notifications go out even after a failed batch; the set holds each distinct URI
				// once, so ten inserts into pingevents notify once.
				for(Uri item : changedSet) {
					getContext().getContentResolver().notifyChange(item, null);
					notifyEventsChanged(item);
				}
			}
		}
		
		return returnObj;
	}
	
	@Override
	public String getType(Uri uri) {
		String ret;
		
		// Every route reports a directory type, including single-row ones such as pingcontacts/#;
		// codes not listed, such as 24 and 100, reach the throw.
		switch(uriMatcher.match(uri)) {
		case 1:
		case 2:
		case 3:
		case 4:
			ret = "vnd.android.cursor.dir/vnd.seven.pingcontacts";
			break;
		case 10:
		case 11:
			ret = "vnd.android.cursor.dir/vnd.seven.pingsources";
			break;
		case 20: // Fall through
		case 21:
		case 22:
		case 23:
		case 25:
		case 26:
		case 27:
			ret = "vnd.android.cursor.dir/vnd.seven.pingevents";
			break;
		case 50:
		case 51:
		case 52:
			ret = "vnd.android.cursor.dir/vnd.seven.hotbutton";
			break;
		case 60:
			ret = "vnd.android.cursor.dir/vnd.seven.hotbuttonapp";
			break;
		case 70:
			ret = "vnd.android.cursor.dir/vnd.seven.pingservices";
			break;
		case 100:  //Deleting command does not retrun value
		default:
			throw new IllegalArgumentException("Unknow URI request");
		}
		return ret;
	}

	/**
	 * A single insert, update or delete notifies at once. Inside applyBatch the transaction is
	 * open on this thread, and the batch notifies once it has ended.
	 */
	private void notifyUnlessInBatch(SQLiteDatabase db, Uri uri) {
		if (!db.inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
			notifyEventsChanged(uri);
		}
	}

	private void notifyEventsChanged(Uri contactUri) {
		// Only the event-changing routes 20, 21, 23 and 24 also notify unreadUri, so listeners on
		// unread state refresh after event writes and deletes.
		switch(uriMatcher.match(contactUri)) {
			case 20:
			case 21:
			case 23:
			case 24:
				getContext().getContentResolver().notifyChange(PingEvents.unreadUri, null);
				break;
		}
	}
	
	/**
	 * Sets relevance_state to 0 for one contact through the content resolver on PING_CONTACTS_URI
	 * rather than dbHelper, so the write and its notification go wherever that URI resolves;
	 * failures are logged, not thrown.
	 */
	private void resetRelevanceState(Long pingContactId, int flag) {
		try {
			Uri ourMessagingUri = PingContactsContract.PING_CONTACTS_URI;
			ContentValues updateValues = new ContentValues();

			updateValues.put("relevance_state", 0);
			getContext().getContentResolver().update(ourMessagingUri, updateValues, "_id = ?",
					new String[] { String.valueOf(pingContactId) });

			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "PingContentProvider", "resetting relevance_state for pingContactId: " + pingContactId);
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "PingContentProvider", "error while setting relevance state for contact " + pingContactId + ": ", e);
			}
		}
	}

	/**
	 * Reads fk_contact_id of each event matching the selection via PingEvents.contactsUri and
	 * resets each of those contacts; a null or empty cursor does nothing, and errors are only
	 * logged so the caller's delete still runs.
	 */
	protected void resetContactsForEvents(String eventSelection, String[] args) {
		Cursor eventsCursor = null;

		try {
			eventsCursor = getContext().getContentResolver().query(PingEvents.contactsUri, new String[] { "fk_contact_id" }, eventSelection, args, null);
			if (eventsCursor != null && eventsCursor.moveToFirst()) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "PingContentProvider", eventsCursor.getCount() + " contacts will be effected by removal of event(s)");
				}
				do {
					resetRelevanceState(eventsCursor.getLong(0), 0);
				} while (eventsCursor.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "PingContentProvider", "exception while fetching contacts prior to deleting events: ", e);
		} finally {
			if (eventsCursor != null) {
				eventsCursor.close();
			}
		}
	}
}
