/*
 * Reads calendar appointments for EAS sync, either by item key from the calendar sync data store,
 * or, for events deleted on the device, by querying the calendar content provider for the account
 * and sync id. The deleted-event query depends on platform level: from Froyo on it queries the
 * events table for rows flagged deleted and dirty, before that it queries a separate
 * deleted-events URI filtered only by account and sync id. Attendee lists are filled through the
 * same data store after the base fields are read.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.pim.Z7CalendarContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class Z7AppointmentDaoImpl implements IZ7AppointmentDao {
	private static final String TAG = "Z7AppointmentDaoImpl";

	private Z7ClientCalendarSyncDataStore mDataStore;
	
	public Z7AppointmentDaoImpl(Z7ClientCalendarSyncDataStore dataStore) {
		mDataStore = dataStore;
	}

	@Override
	public Z7Appointment findById(ItemKey id, boolean getAttendees) throws EasException {
		// One-element array used as an out-parameter that getItem fills on success.
		SyncItemData[] outData = new SyncItemData[1];
		// A failed status becomes an EasException with code -1, so this method returns an
		// appointment or throws.
		if (Result.Z7_FAILED(mDataStore.getItem(null, id, outData))) {
			throw new EasException(-1, "Calendar event not found");
		}
		Z7Appointment z7appt = new Z7Appointment(outData[0]);
		if (z7appt != null && getAttendees) {
			mDataStore.getAttendees(id, z7appt);
		}
		return z7appt;
	}
	
	// account name and type are bound as the first two selection arguments
	private String syncAccountSelection() {
		return "(_sync_account=? AND _sync_account_type=?)";
	}

	@Override
	public Z7Appointment findDeletedItem(final Z7Account account, 
										 final String syncId) {
		Cursor c = null;
		Uri deletedEventsUri;
		String where;
		if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
			deletedEventsUri = Z7CalendarContent.Events.CONTENT_URI;
			where = syncAccountSelection() 
					+ " AND deleted=1"
					+ " AND " + getEventColumnName("_sync_dirty") + "=1"
					+ " AND _sync_id=?";
		} else {
			deletedEventsUri = Z7CalendarContent.Events.PRE_FROYO_DELETED_CONTENT_URI;
			where = syncAccountSelection() 
					+ " AND _sync_id=?";
		}
		// The argument order must follow the placeholders: account name and type fill the two in
		// the account selection, and the sync id fills the final _sync_id placeholder in either
		// branch.
		String[] selectionArgs = new String[] {
				account.getAccount().name, account.getAccount().type, syncId };
		// Adds caller_is_syncadapter=1 so the provider treats the query as coming from a sync
		// adapter.
		deletedEventsUri = addSyncAdapterUriParameter(deletedEventsUri);
		ContentResolver cr = account.getServiceContext().getContext().getContentResolver();
		Z7Appointment deletedEvent = null;
		try {
			c = cr.query(deletedEventsUri, null, where, selectionArgs, null);
			if (null != c) {
				// Only the first matching row is read; the log reports the total count, but
				// further rows are ignored.
				if (c.moveToFirst()) {
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, TAG, "# of deleted events found: " + c.getCount());
					}
					deletedEvent = new Z7Appointment();
					if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
						mDataStore.cursorToZ7Appointment(c, deletedEvent, cr);
					} else {
						// Before Froyo only the organizer is read from the row into the
						// appointment.
						Z7ClientCalendarSyncDataStore.readOrganizer(c, deletedEvent);
					}
					// Attendees are fetched by the row's _id, and only when that column is present
					// in the result.
					int colIndex = c.getColumnIndex("_id");
					if (colIndex != -1) {
						mDataStore.getAttendees(c.getInt(colIndex), deletedEvent);
					}
				}
			}
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the provider is only logged at FINEST, and the
			// method returns null, the same result as when no row matches.
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, TAG, "Seven." + e.getMessage(), e);
			}
		}
		finally {
			if (null != c) {
				c.close();
			}
		}
		return deletedEvent;
	}
	
	private static Uri addSyncAdapterUriParameter(final Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "1").build();
	}
	
	private static String getEventColumnName(String noPrefixColName) {
		// Below Froyo the column is qualified with the Events table, e.g. _sync_dirty becomes
		// Events._sync_dirty; from Froyo on the bare name is returned.
		return Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE ? noPrefixColName : "Events." + noPrefixColName;
	}

}
