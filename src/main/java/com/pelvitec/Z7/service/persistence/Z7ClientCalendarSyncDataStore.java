/*
 * Stores one sync account's calendar data in the Android calendar provider and turns provider rows
 * back into Z7Appointment and Z7CalendarFolder objects for the sync engine. Incoming changes
 * arrive through addItem, updateItem, deleteItem and the folder methods. These map a folder native
 * id to a provider calendar row, write the event with its reminder, attendees, exception rows and
 * Base64 extended properties, and then clear the dirty flag so the write is not reported back.
 * Local edits flow the other way: content observers schedule delayed tasks that run
 * handleEventChanges and handleCalendarChanges, which read dirty or deleted rows and report them
 * to the 257 content handler inside a sync transaction. Without multi-calendar support every event
 * goes to one precreated calendar whose _sync_id is null or 0, and the persisted counter in
 * getNextLocalUid supplies both event sync ids and calendar native ids.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.service.calendar.CalendarColorManager;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.entity.MeetingRequestMapItem;
import com.pelvitec.Z7.service.pim.Z7CalendarContent;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7CalendarFolder;
import com.pelvitec.sync.Z7CalendarSyncItemChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7RecurrenceRule;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Passes the content type code 257 to the base store and uses the same code for every content
 * handler, feature and service-state lookup below. Nearly every provider query and delete is
 * narrowed by _sync_account and _sync_account_type, so rows of other accounts in the same provider
 * are not touched.
 */
public class Z7ClientCalendarSyncDataStore extends Z7ClientSyncDataStore {
	
	/**
	 * Android account whose name and type are written into, and matched against, the _sync_account
	 * columns; onAccountPairedWithAccountManager replaces it under lock, and
	 * canAddToNativeCalendar refuses native writes while it is null.
	 */
	private Account mSyncAccount;
	
	/**
	 * Source of fresh colors for folders that arrive without one, used by enforceDefaults and by
	 * createUpdatedCalendarContentValues.
	 */
	private CalendarColorManager mCalendarColorManger;

	/**
	 * Registered on both the Events and the Attendees URIs, so an attendee edit in the native
	 * calendar also schedules handleEventChanges.
	 */
	private ContentObserver eventContentObserver;

	private ContentObserver calendarContentObserver;

	/**
	 * Cached provider _id of the precreated calendar; -1 means not looked up yet or no such row.
	 * getPrecreatedCalendarId fills it lazily, createPrecreatedCalendarIfNeeded sets it on
	 * creation, and getDefaultCalendarFolderIdentifier reads a set value as meaning the precreated
	 * calendar is in use.
	 */
	private int mPrecreatedCalendarId = -1;
	/**
	 * ARGB value with alpha already 0xFF; used when the account preferences hold no
	 * calendar_default_color and when a Z7 color string cannot be decoded.
	 */
	public static final int DEFAULT_CALENDAR_COLOR = 0xFFCC3333;

	public static final String CALENDAR_AUTHORITY = Z7CalendarContent.AUTHORITY;
	public static final String TAG = "Z7ClientCalendarSyncDataStore";

	// How long to wait for further calendar/event changes before running
	// DB operations related to those
	private static final long CALENDAR_CHANGE_PROCESSING_DELAY_MS = 10 * 1000; 
	
	/**
	 * Each flag is set when its task is submitted and cleared at the top of the matching handle
	 * method, so any number of observer callbacks in between lead to a single task run.
	 */
	private boolean mEventChangeProcessingTaskScheduled = false;
	private boolean mCalendarChangeProcessingTaskScheduled = false;
	/**
	 * Keeps registerCalendarContentObserversIfNeeded from registering the observers a second time
	 * when integrateToNativeCalendar runs again.
	 */
	private boolean m_contentObserversRegistered = false;
	/**
	 * Guards the mSyncAccount swap, the native integration inside initialize and the id allocation
	 * plus insert in addFolder, so canAddToNativeCalendar sees one account value through each of
	 * those steps.
	 */
	private Object lock = new Object();

	/**
	 * Columns read by createCalendarFolderFromCursor and fillCalendarSyncModeFromCursor; _sync_id
	 * holds the folder native id that addFolder allocated.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
		"name",
		"sync_events",
		"location",
		"timezone",
		"color",
		"access_level",
		"ownerAccount",
		"_sync_account",
		"_sync_account_type",
		"_sync_dirty",
		"_sync_id",
		"_sync_version",
	};

	/**
	 * Extended property names: the metadata entry holds the serialized attendee snapshot written
	 * when the user organizes a meeting, the unsupported entry holds a serialized Z7Appointment
	 * carrying the time zone, and the meeting id entry holds the raw global meeting id in Base64.
	 */
	private static final String Z7_METADATA_PROPERTY_NAME = "com.valrevio.Z7.metadata";
	private static final String Z7_UNSUPPORTED_PROPERTIES_NAME = "com.valrevio.Z7.unsupported";
	private static final String Z7_MEETING_ID_PROPERTY_NAME = "com.valrevio.Z7.meetingId";

	/**
	 * Invitation kinds passed to MeetingRequestHelper.sendMeetingUpdate by
	 * sendUpdatesToMeetingParticipants: new for added attendees, cancel for removed ones, update
	 * for those in both lists.
	 */
	private static final int MEETING_INVITATION_TYPE_NEW = 0;
	private static final int MEETING_INVITATION_TYPE_UPDATE = 1;
	private static final int MEETING_INVITATION_TYPE_CANCEL = 2;

	//Maximal supported year at the moment
	private static final int MAXIMAL_YEAR = 2037;
	
	/**
	 * Only builds the observers; registration happens later in
	 * registerCalendarContentObserversIfNeeded, reached from initialize or
	 * integrateToNativeCalendar once native writes are allowed. Both observers run on the service
	 * handler and ignore selfChange, so this store's own writes also schedule processing, and
	 * clearing the dirty flag is what keeps those writes from being reported.
	 */
	public Z7ClientCalendarSyncDataStore(ClientContext context, AccountDataCache m_cache) {		
		super(context, m_cache, (short) 257);

		mSyncAccount = m_cache.getAccount().getAccount();

		eventContentObserver = new ContentObserver(context.getServiceHandler())
		{
			@Override
			public void onChange(boolean selfChange) {
				scheduleEventChangeProcessing();
			}
		};

		calendarContentObserver = new ContentObserver(context.getServiceHandler()) {
			@Override
			public void onChange(boolean selfChange) {
				scheduleCalendarChangeProcessing();
			}
		};

		mCalendarColorManger = context.getCalendarColorManager();
	}
	
	protected ContentResolver getContentResolver() {
		return m_context.getContext().getContentResolver();
	}

	/**
	 * Reads the per-client counter, increments it and commits the new value before returning it,
	 * so the first value handed out is 1 and the next call continues from the stored number after
	 * a restart. The method is synchronized on the store, so two callers in this instance cannot
	 * read the same value. Event sync ids in addItem and handleEventChanges and calendar native
	 * ids in addFolder all draw from this one counter.
	 */
	protected synchronized int getNextLocalUid() 
	{
		Z7DBSharedPreferences shared_data = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context.getContext(), m_account.getClientId());
		
		int currentID = shared_data.getInt("local_calendar_id_counter", 0);
		currentID++;
		
		shared_data.edit().putInt("local_calendar_id_counter", currentID).commit();
		
		return currentID;
	}

	/**
	 * Submits HANDLE_EVENT_CHANGES after the 10 second delay unless one is already pending, so a
	 * burst of provider notifications is gathered into one pass.
	 */
	private void scheduleEventChangeProcessing() {
		if (!mEventChangeProcessingTaskScheduled) {
			mEventChangeProcessingTaskScheduled = true;
			SDTask task = new SDTask(SDTask.Type.HANDLE_EVENT_CHANGES, m_account);
			task.setConnectionMode(0);
			m_account.getServiceContext().getTaskManager().submitTaskDelayed(task, CALENDAR_CHANGE_PROCESSING_DELAY_MS);
		}
	}

	private void scheduleCalendarChangeProcessing() {
		if (!mCalendarChangeProcessingTaskScheduled) {
			mCalendarChangeProcessingTaskScheduled = true;
			SDTask task = new SDTask(SDTask.Type.HANDLE_CALENDAR_CHANGES, m_account);
			task.setConnectionMode(0);
			m_account.getServiceContext().getTaskManager().submitTaskDelayed(task, CALENDAR_CHANGE_PROCESSING_DELAY_MS);
		}
	}
	
	/**
	 * Shares the pending flag with the delayed variant: if a delayed task is already queued
	 * nothing new is submitted and the work waits for that task.
	 */
	public void scheduleImmediateEventChangeProcessing() {
		if (!mEventChangeProcessingTaskScheduled) {
			mEventChangeProcessingTaskScheduled = true;
			SDTask task = new SDTask(SDTask.Type.HANDLE_EVENT_CHANGES, m_account);
			task.setConnectionMode(0);
			m_account.getServiceContext().getTaskManager().submitTask(task);
		}
	}

	public void scheduleImmediateCalendarChangeProcessing() {
		if (!mCalendarChangeProcessingTaskScheduled) {
			mCalendarChangeProcessingTaskScheduled = true;
			SDTask task = new SDTask(SDTask.Type.HANDLE_CALENDAR_CHANGES, m_account);
			task.setConnectionMode(0);
			m_account.getServiceContext().getTaskManager().submitTask(task);
		}  
	}

	/*
	*(non-Javadoc)
	* @see com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore#releaseStore()
	*/
	@Override
	public void releaseStore() {   
		// eventContentObserver was registered on two URIs; unregisterContentObserver removes an
		// observer from every URI it was registered for.
		getContentResolver().unregisterContentObserver(eventContentObserver);
		getContentResolver().unregisterContentObserver(calendarContentObserver);
	}

	/*
	 *(non-Javadoc)
	 * @see com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore#initialize()
	 */
	@Override
	public void initialize() {
		//Integrating calendars to native application
		synchronized (lock) {
			// Native integration runs under lock and before super.initialize;
			// integrateToNativeCalendar checks canAddToNativeCalendar again on its own.
			if(canAddToNativeCalendar()){
			integrateToNativeCalendar();
			}
		}		
		super.initialize();	
	}
	/**
	 * notifyForDescendants is true, so changes to single rows such as Events/<id> also reach the
	 * observers.
	 */
	private void registerCalendarContentObserversIfNeeded(){
		if (!m_contentObserversRegistered) {
			getContentResolver().registerContentObserver(Z7CalendarContent.Calendars.CONTENT_URI ,true ,calendarContentObserver);
			getContentResolver().registerContentObserver(Z7CalendarContent.Events.CONTENT_URI ,true ,eventContentObserver);
			getContentResolver().registerContentObserver(Z7CalendarContent.Attendees.CONTENT_URI ,true ,eventContentObserver);
			m_contentObserversRegistered = true;
		}
	}
	
	/**
	 * Both values go through sqlEscapeString, giving for example (_sync_account='name' AND
	 * _sync_account_type='type').
	 */
	private String syncAccountSelection() {        
        // We need to build the selection filter.  We only want to act on calendars
        // that are associated with our account.        
        return "(" +
        		"_sync_account=" + DatabaseUtils.sqlEscapeString(mSyncAccount.name) + " AND " +
        		"_sync_account_type=" + DatabaseUtils.sqlEscapeString(mSyncAccount.type) + ")";
    }

	/**
	 * Same filter as syncAccountSelection, but the column names pass through getEventColumnName so
	 * pre-Froyo event queries get the Events. prefix.
	 */
	private String syncAccountSelectionForEvents() {
		return "(" +
				getEventColumnName("_sync_account") + "=" + DatabaseUtils.sqlEscapeString(mSyncAccount.name) + " AND " +
						getEventColumnName("_sync_account_type") + "=" + DatabaseUtils.sqlEscapeString(mSyncAccount.type) + ")";  
	}

	/**
	 * Matches the account's calendars whose _sync_id is null or 0. Folder calendars get _sync_id
	 * from getNextLocalUid, which starts at 1, so they fall outside this filter.
	 */
	private String precreatedCalendarSelection() {
		return "(" + 
					syncAccountSelection() + " AND " + "(" +           		
							"_sync_id is null OR _sync_id=" + 0 +
					") )";
	}
	
	/**
	 * Matches the one account calendar whose _sync_id equals the folder native id, e.g. nativeId 7
	 * gives _sync_id=7 inside the account filter.
	 */
	private String syncableCalendarSelection(int nativeId) {
	    return "(" + syncAccountSelection() + " AND (" +
	            "_sync_id=" + nativeId + ") )";
	}

	/**
	 * Runs only without multi-calendar support and asks the provider through hasPrecreatedCalendar
	 * rather than the cache, so an existing precreated row is not duplicated.
	 */
	public void createPrecreatedCalendarIfNeeded() {
		if (!accountSupportsMultiCalendarSync()) {
			if (!hasPrecreatedCalendar()) {
				mPrecreatedCalendarId = createPrecreatedCalendar();
			}
		}
	}
	
	/**
	 * Returns the cached id when set; otherwise takes the _id of the first row matching
	 * precreatedCalendarSelection. With no row or a null cursor the result stays -1, and callers
	 * then use -1 as the calendar id.
	 */
	private int getPrecreatedCalendarId() {
		if (mPrecreatedCalendarId != -1) {
			return mPrecreatedCalendarId;
		}

		String selection = precreatedCalendarSelection();	        
		Cursor c = getContentResolver().query(
				Z7CalendarContent.Calendars.CONTENT_URI, 
				new String[]{"_id"},
				selection,
				null,null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					mPrecreatedCalendarId = c.getInt(c.getColumnIndexOrThrow("_id"));				
				}
			} finally {
				c.close();
			}
		} 

		return mPrecreatedCalendarId;
	}
	
	/**
	 * @return The default calendar folder identifier, or null if a precreated calendar is in use
	 * or no default calendar is found
	 */
	private Z7CalendarFolderIdentifier getDefaultCalendarFolderIdentifier() {
	    if (mPrecreatedCalendarId != -1) {
	        return null;
	    }
	    
	    // First choice is the CalendarFolders row flagged is_default for this account; its
	    // local_id is the folder native id that addFolder allocated.
	    String selection = "is_default=1 AND account_id=" + m_accountId;
	    Cursor c = getContentResolver().query(
	            Z7Content.CalendarFolders.CONTENT_URI,
	            new String[] { "local_id" },
	            selection, null, null);
	    if (c != null) {
	        try {
	            if (c.moveToFirst()) {
	                int defaultCalendarId = c.getInt(c.getColumnIndexOrThrow("local_id"));
	                return createCalendarFolderIdentifier(defaultCalendarId);
	            }
	        } finally {
	            c.close();
	        }
	    }
	    
	    Z7Logger.w(TAG, "No default calendar set, searching for first calendar where owner is current account");
	    
	    // Fallback: 700 is the owner access level that createPrecreatedCalendar writes and that
	    // enforceDefaults' level 6 maps to; the first such calendar's _sync_id becomes the folder
	    // id. Both paths pass through createCalendarFolderIdentifier, which returns null without
	    // multi-calendar support.
	    selection = syncAccountSelection() + " AND access_level=700";
	    c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, 
	            new String[] { "_sync_id" }, selection, null, null);
	    if (c != null) {
	        try {
	            if (c.moveToFirst()) {
                    int defaultCalendarId = c.getInt(c.getColumnIndexOrThrow("_sync_id"));
                    return createCalendarFolderIdentifier(defaultCalendarId);
	            }
	        } finally {
	            c.close();
	        }
	    }
	    
	    Z7Logger.w(TAG, "No default calendar found for account " + m_accountId);
	    return null;
	}

	@Override
	Z7Result deleteDataStore() {
		Z7Result result =  Z7Result.Z7_OK;
		try {
			int c = getContentResolver().delete(addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), syncAccountSelection(), null);
			Z7Logger.v(TAG,"deleteDataStore ok :" + c);
		} catch (Exception e) {
			Z7Logger.e(TAG,e.getMessage(),e);
			result =  Z7Result.Z7_E_FAIL;
		}
		
		return result;
	}

	/**
	 * Without a folder the event goes to the precreated calendar, and its identifier carries
	 * folder 0. The sync id is taken before the insert. If no event row carries the sync id after
	 * createEvent, the call fails without an identifier or change key.
	 */
	@Override
	public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
		// Creating the calendar here also sets mPrecreatedCalendarId, which
		// getPrecreatedCalendarId reads below.
		if (!accountSupportsMultiCalendarSync()) {
			createPrecreatedCalendarIfNeeded();
		}

		int folderNativeId = 0;
		if (folderIdentifier != null) {
			// The folder id is parsed as an int, so a non-numeric id throws NumberFormatException
			// to the caller.
			folderNativeId = Integer.parseInt(folderIdentifier.toNativeId());
		}

		// With a folder, getCalendarIdFromNativeId maps 0 to the precreated calendar and throws
		// Resources.NotFoundException when multi-calendar sync is on and no calendar carries that
		// _sync_id.
		int i = folderIdentifier != null ? 
				getCalendarIdFromNativeId(folderNativeId)
				: getPrecreatedCalendarId();

		// The sync id is allocated before the insert because createEvent writes it into the master
		// row's _sync_id and into the originalEvent column of each exception row.
		int syncId = getNextLocalUid();
		Z7Appointment z7appt = new Z7Appointment(itemData);
		createEvent(z7appt, i, Integer.toString(syncId));
		// createEvent catches its own failures and removes the master row on error, so success is
		// checked by finding the row again; getEventIdFromSyncId returns 0 when it is missing.
		if (getEventIdFromSyncId(Integer.toString(syncId)) <= 0) {
			return Z7Result.Z7_E_FAIL;
		}
		
		// The parent folder id is the value parsed above, which stays 0 when no folder was given
		// and the precreated calendar was used.
		newIdentifier[0] = new SDSyncItemIdentifier(syncId, folderNativeId, -1, (short) 257, m_accountId);
		// The change key is computed after createEvent; for all-day appointments z7AppointmentToCV
		// has already rolled the dates to UTC midnight in place, so the hash covers those shifted
		// values.
		newChangeKey[0] = createChangeKey(z7appt);
		return Z7Result.Z7_OK;
	}
	
	/**
	 * Order matters here. The row is inserted first to get its _id from the returned URI. The
	 * child rows (reminder, attendees, extended properties) hang off that id. The dirty flag is
	 * then cleared so handleEventChanges does not report this insert back. Exceptions come last,
	 * with the parent's syncId as originalEvent. Any failure is logged and the inserted row, if
	 * any, is removed again.
	 */
	private void createEvent(Z7Appointment z7appt, int calendarId, String syncId) {
		Uri uri = null;
		try {
			ContentValues eventValues = z7AppointmentToCV(z7appt, calendarId, syncId);
			// The insert goes through the plain Events URI; the dirty flag this may leave is
			// cleared below through the sync-adapter URI.
			uri = getContentResolver().insert( Z7CalendarContent.Events.CONTENT_URI , eventValues);
			if(uri == null) {
				throw new Exception("ContentResolver.insert() method returned null");
			}
			Z7Logger.i(TAG,"New Calendar Event added:" + uri + " DATA:" + uri.getLastPathSegment());
			// The provider returns the new row URI, and its last segment is the event _id that the
			// reminder, attendee and extended-property rows reference.
			int uid = Integer.parseInt(uri.getLastPathSegment());
			addReminder(z7appt, uid);
			createAttendees(z7appt, uid);
			addUnsupportedProperties(z7appt,uid);
			clearDirtyFlag(uri, null);
			// z7AppointmentToCV above may have appended cancelled exceptions through
			// generateDeletedException, so those are written here along with the appointment's own
			// exceptions. Each exception row runs its own createEvent with its own catch, so a
			// failed exception does not remove the master.
			createExceptions(z7appt, calendarId, syncId);

			// updatePrecreatedCalendarColor always targets the precreated calendar; calendarId
			// only appears in its log line.
			if (z7appt.hasColor()) {
				updatePrecreatedCalendarColor(z7appt.getColor(), calendarId);
			}
		} catch (Exception e) {
			Z7Logger.e(TAG,"Cannot save calendar event",e);
			// The rollback delete uses the sync-adapter URI so the row is removed outright instead
			// of being left for handleEventChanges to report as a local deletion.
			if (uri != null) {
				getContentResolver().delete(addSyncAdapterUriParameter(uri), null, null);
			}
		}			
	}

	/**
	 * With a syncId the row is also stamped with the account and _sync_id, which is how
	 * handleEventChanges gives a native-created event its id. The update goes through the
	 * sync-adapter URI, so this update does not mark the row dirty again.
	 */
	private void clearDirtyFlag(Uri url, String syncId) {
		ContentValues values = new ContentValues();
		values.put("_sync_dirty", Integer.valueOf(0));
		if (syncId != null) {
			values.put("_sync_account", mSyncAccount.name);
			values.put("_sync_account_type", mSyncAccount.type);
			values.put("_sync_id", syncId);
		}
		Uri uri = addSyncAdapterUriParameter(url);
		getContentResolver().update(uri, values, null, null);
	}

    /**
     * Appends caller_is_syncadapter=1, so Events/12 becomes Events/12?caller_is_syncadapter=1;
     * provider writes through such a URI are treated as sync adapter writes.
     */
    public static Uri addSyncAdapterUriParameter(Uri baseUri) {
        return 
                baseUri
                    .buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "1")
                    .build();
    }

	/**
	 * Each list entry is an IntArrayMap wrapped as a Z7Appointment and written into the same
	 * calendar with the master's syncId; because an exception has a recurrence id,
	 * z7AppointmentToCV stores that id as originalEvent instead of _sync_id.
	 */
	private void createExceptions(Z7Appointment z7appt, int localId, String syncId){
		ArrayList exList = z7appt.getExceptionsList();
		if (exList != null) {
			int len = exList.size();
			for (int i = 0;i < len ;i++) {
				Z7Appointment exApt = new Z7Appointment((IntArrayMap) exList.get(i));
				createEvent(exApt, localId, syncId);
			}
		}
	}

	/**
	 * The organizer goes in first, so when it also appears among the attendees (compared with
	 * contains, i.e. equals) it is written once, with organizer values. A null organizer enters
	 * the vector and is skipped by the null check below.
	 */
	private void createAttendees(Z7Appointment z7appt, int eventId) {
		Vector<Z7MeetingParticipant> participants = new Vector<Z7MeetingParticipant>();
		participants.add(z7appt.getOrganizer());
		int size = z7appt.getNumberOfAttendees();
		for (int i = 0; i < size; i++) {
			if (!participants.contains(z7appt.getAttendee(i))) {
			participants.add(z7appt.getAttendee(i));
			}
		}
		size = participants.size();
			for (int i=0; i<size; i++) {
				Z7MeetingParticipant attendee = participants.get(i);
				if(attendee != null) {
					ContentValues values = new ContentValues();
					values.put("event_id", Integer.valueOf(eventId));
					values.put("attendeeName", attendee.getDisplayName());
					values.put("attendeeEmail", attendee.getEmailAddress());
					int status = attendee.getStatus();
					// Z7 and native status values 3 and 4 are swapped
					switch(status) {
					case 3:
						status = 4;
						break;
					case 4:
						status = 3;
						break;
					}
					values.put("attendeeStatus", Integer.valueOf(status));
					values.put("attendeeRelationship", Integer.valueOf(1));
					// Role 0 marks the organizer: relationship 2 (organizer) and status 1
					// (accepted) overwrite the values put just above.
					if (attendee.getRole().intValue() == 0) {
						values.put("attendeeRelationship", Integer.valueOf(2));
						values.put("attendeeStatus", Integer.valueOf(1));
					}
					
					// Role 2 becomes attendeeType 2 and anything else type 1; getAttendees maps
					// the stored type back the same way.
					if (attendee.getRole().intValue() == 2) {
						values.put("attendeeType", Integer.valueOf(2));
					}
					else
						values.put("attendeeType", Integer.valueOf(1));
					
					getContentResolver().insert( Z7CalendarContent.Attendees.CONTENT_URI , values);
				}
			}
	}

	/**
	 * Stores those Z7 Appointment parameters that Android calendar does not directly support
	 * @param z7appt
	 * @param eventId android calendar event entry id
	 */
	private void addUnsupportedProperties(Z7Appointment z7appt, int eventId) {
		try {
			// Only the time zone is carried in this holder, and getEvent reapplies it for events
			// that are not all-day. Any exception in the steps below is logged and the remaining
			// properties are skipped.
			Z7Appointment unsupportedProps = new Z7Appointment();
			if (z7appt.hasTimeZone()) {
				unsupportedProps.setTimeZone(z7appt.getTimeZone());
			}
			//If organizer create database entry for meeting metadata ie. attendee list
			if (userIsOrganizer(z7appt)) {
				updateMeetingMetaData(eventId, z7appt);
			}
			//add unsupported properties if there are any
			if(!unsupportedProps.isEmpty()) 
				addExtendedProperty(eventId, Z7_UNSUPPORTED_PROPERTIES_NAME, unsupportedProps);
			// The meeting id is stored only on master rows (no recurrence id), matching getEvent,
			// which reads it back only for those.
			if (z7appt.hasGlobalMeetingId() && !z7appt.hasRecurrenceId()) {
				updateMeetingIdData(eventId, z7appt);
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "Serialize error " + e);
		}
	}

	/**
	 * The attendee list is stored under key 0; handleEventChanges reads metaData.getList(0) as the
	 * previous attendee snapshot to diff against.
	 */
	private void updateMeetingMetaData(int eventId, Z7Appointment z7appt) {
		IntArrayMap metaData = new IntArrayMap();
		metaData.put(0,z7appt.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES));
		updateExtendedProperty(eventId,Z7_METADATA_PROPERTY_NAME,metaData);
	}
	
	/**
	 * getGlobalMeetingId returns a byte array, so Java picks the byte[] overload of
	 * updateExtendedProperty: the raw id is Base64-encoded without serialization, which is the
	 * form getExistingEventByMeetingId searches for and getEvent reads back.
	 */
	private void updateMeetingIdData(int eventId, Z7Appointment z7appt) {
		updateExtendedProperty(eventId,Z7_MEETING_ID_PROPERTY_NAME,z7appt.getGlobalMeetingId());
	}

	/**
	 * Updates previously stored extended property or creates it if there isn't one
	 * @param eventId
	 * @param key
	 * @param o
	 */
	private void updateExtendedProperty(int eventId, String key, Object o) {
		if (o != null) {
			try {
				byte[] b = DataSerializer.serialize(o);
				updateExtendedProperty(eventId, key, b);
			} catch (Exception e) {
				Z7Logger.e(TAG, "Serialize error " + e);
			}
		}
	}

	private void updateExtendedProperty(int eventId, String key, byte[] b) {
		Uri uri = null;

		//find if there is already row for this event id and property name 
		String where =  "event_id=" + eventId + " and name=\"" + key + "\"";
		Cursor cursor = getContentResolver().query( Z7CalendarContent.ExtendedProperties.CONTENT_URI , new String[]{"_id"}, where, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = Uri.withAppendedPath(Z7CalendarContent.ExtendedProperties.CONTENT_URI, cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		} 

		//if not found then create new row
		// otherwise update found row
		if (uri != null) {
			try {
				// The update stores the same Base64 text of the serialized bytes that
				// addExtendedProperty writes on insert.
				String data = new String(Base64.encode(b));
				ContentValues values = new ContentValues();
				values.put("value", data);
				getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				Z7Logger.e(TAG, "Serialize error " + e);
			}
		} else {
			addExtendedProperty(eventId, key, b);
		}
	}
	
	/**
	 * Stores object as byte[] into android calendar database as extended property
	 * @param eventId
	 * @param key property key name
	 * @param o 
	 */
	private void addExtendedProperty(int eventId, String key, Object o) {
		// The Object overload serializes with DataSerializer first; byte arrays passed with their
		// static type go straight to the byte[] overload below.
		if (o!=null) {
			try {
				byte[] b = DataSerializer.serialize(o);
				addExtendedProperty(eventId, key, b);
			} catch (Exception e) {
				Z7Logger.e(TAG, "Serialize error " + e);
			}
		}
	}
	
	/**
	 * Stores byte[] into android calendar database as Base64 encoded extended property
	 * @param eventId
	 * @param key propertys key
	 * @param b serialized data
	 */
	private void addExtendedProperty(int eventId, String key, byte[] b) {
		// Values are kept as Base64 text; getExtendedPropertyByteArray decodes them again.
		String data = new String(Base64.encode(b));
		ContentValues values = new ContentValues();
		values.put("event_id", Integer.valueOf(eventId));
		values.put("name", key);
		values.put("value", data);
		getContentResolver().insert(Z7CalendarContent.ExtendedProperties.CONTENT_URI, values);
	}

	/**
	 * Hashes the serialized appointment as l = l * 65599 + byte, starting from 5381, since
	 * (l<<6)+(l<<16)-l equals l*65599. One byte of value 1 gives 5381 * 65599 + 1 = 352,988,220.
	 * Bytes are signed, so values of 0x80 and above subtract, and overflow wraps within the long.
	 * If serialization throws, the key is built from 5381.
	 */
	private Z7CalendarSyncItemChangeKey createChangeKey(Z7Appointment app) {
		long l = 5381L;
		try {
			byte s[] =  DataSerializer.serialize(app);
			int n = s.length;
			for(int i=0; i<n; i++) {
				l=s[i]+(l<<6)+(l<<16)-l;
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "While hashing contact " + app + ":" + e);
		}
		Z7Logger.d(TAG,"createChangeKey created hash=" + l + " for appointment " + app.getPrintableSummary());
		return new Z7CalendarSyncItemChangeKey(l);
	}

	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier) {
		String syncId = ((SDSyncItemIdentifier)identifier).toNativeId();
		
		return doDeleteItem(syncId) ?  Z7Result.Z7_E_FAIL : Z7Result.Z7_OK;    
	}

	/**
	 * Exception rows are removed first by their originalEvent reference to the sync id. Clearing
	 * _sync_id before the delete means that, if the provider keeps the row as deleted,
	 * getEventIdFromSyncId no longer finds it under this sync id.
	 */
	private boolean doDeleteItem(String syncId) {
		boolean failed = false;
		deleteExceptions(syncId);
		
		int id = getEventIdFromSyncId(syncId);
		if(id > 0) {
			Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
			ContentValues values = new ContentValues();
			values.put("_sync_id",(String)null);        
			getContentResolver().update(uri, values, null, null);          
			int c = getContentResolver().delete(uri, null, null);
					
			if (c <= 0) {
				failed = true;
			}
		}
		return failed;
	}

	private boolean deleteExceptions(String syncId) {
		String where = "originalEvent=\"" + syncId + "\"";
		return deleteEvents(where);
	}

	/**
	 * Each matching row gets its _sync_id nulled and is then deleted through the plain URI; the
	 * result turns false when any single delete removes nothing, and stays true when nothing
	 * matches.
	 */
	private boolean deleteEvents(String where) {
		boolean success = true;
		Cursor c = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI,
				new String[] { "_id" },
				where, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					int id = c.getInt(0);
					Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
					ContentValues values = new ContentValues();
					values.put("_sync_id",(String)null);
					getContentResolver().update(uri, values, null, null);
					int result = getContentResolver().delete(uri, null, null);
					if (result <= 0) {
						success = false;
					}
				}
			} finally {
				c.close();
			}
		}
		return success;
	}

	/**
	 * Exception rows carry no _sync_id, so only the master row matches; the first match's _id is
	 * returned, and 0 when there is none.
	 */
	private int getEventIdFromSyncId(String syncId){
		int id = 0;
		String where =  getEventColumnName("_sync_id") + "=\"" + syncId + "\" AND " + syncAccountSelectionForEvents();
		Cursor c = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI,new String[]{"_id"},where,null,null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					id = c.getInt(0);					
				}
			} finally {
				c.close();
			}
		} 
		return id;
	}

	@Override
	public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData) {
		// When the sync id is unknown, getEventIdFromSyncId yields 0 and getEvent queries
		// Events/0; a missing row comes back as null and the call reports Z7_E_FAIL.
		Z7Appointment app = getEvent(getEventIdFromSyncId(((SDSyncItemIdentifier)identifier).toNativeId()));

		Z7Result result = Z7Result.Z7_OK;

		if (app == null) {
			result = Z7Result.Z7_E_FAIL;
		} else {
			outItemData[0]= app;    	
		}

		return result;
	}
	
	/**
	 * Builds the appointment in stages: the event row through cursorToZ7Appointment, then the
	 * reminder, the stored extended properties, the exception rows and finally the all-day time
	 * zone shift.
	 */
	private Z7Appointment getEvent(int id) {
		Z7Appointment app = null;        
		Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
		Cursor cursor = getContentResolver().query(uri,null,null,null,null);
		String _syncid = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                	app = new Z7Appointment();
                	cursorToZ7Appointment(cursor, app, getContentResolver());
                	_syncid = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
                }
            } finally {
                cursor.close();
            }
        } 

        if(app == null)
            return null;

        String where =  "event_id=" + id;
        // The Reminders table decides the reminder state, overriding what cursorToZ7Appointment
        // read through hasAlarm: no row turns the reminder off, and a row's minutes value of -1 is
        // read as 15.
        cursor = getContentResolver().query(Z7CalendarContent.Reminders.CONTENT_URI,null,where,null,null);
        app.setReminder(false);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                	app.setReminder(true);
                    int minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    app.setReminderMinutes(minutes == -1 ? 15 : minutes); 
                }
            } finally {
                cursor.close();
            }
        } 

        //apply stored values that are not supported by the android calendar
		Z7Appointment unsupportedProps = (Z7Appointment)getExtendedProperty(id, Z7_UNSUPPORTED_PROPERTIES_NAME);
		// All-day events skip the stored time zone because they are rolled to device-zone midnight
		// at the end of this method.
		if (unsupportedProps != null && !app.isAllDay()) {
			app.applyUpdates(unsupportedProps);
		}
		if (!app.hasRecurrenceId()) {
			byte[] meetingId = getExtendedPropertyByteArray(id, Z7_MEETING_ID_PROPERTY_NAME);
			if (meetingId != null && meetingId.length > 0) {
				app.setGlobalMeetingId(meetingId);
			}
		}
		// Exception rows are looked up only for recurring masters that carry a sync id, through
		// originalEvent.
		if (app.hasRecurrenceRule() && _syncid != null) {
			where = "originalEvent=\"" + _syncid + "\"";
        	cursor  = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI,
					new String[] {
        			"_id",
        			"eventStatus",
        			"originalInstanceTime",
        			"dtstart" 
        			}, 
        	where, null, null);
        	if (cursor != null) {
                try {
                	while (cursor.moveToNext()) {
                		
                		// Status 2 (cancelled) rows become deleted occurrences keyed by their
                		// dtstart, unless their originalInstanceTime is already in the deleted
                		// list; other rows are read recursively with getEvent and attached as
                		// exceptions.
                		if (cursor.getInt(cursor.getColumnIndex("eventStatus")) == 2) {
                			Date recurId = utcToDate(cursor.getLong(cursor.getColumnIndex("originalInstanceTime")));
                			if (app.hasDeletedOccurrences() && app.isDeletedOccurrence(recurId)) {
                				//nothing to do
                			} else {
                				Date dtStart = utcToDate(cursor.getLong(cursor.getColumnIndex("dtstart")));
                				app.addDeletedOccurrence(dtStart);
                			}
                		} else {
                    		Z7Appointment exception = getEvent(cursor.getInt(0));
                    		app.addException(exception);
                		}
                	}
                } finally {
                    cursor.close();
                }
        	}
		}

        // All-day events are stored at UTC midnight by z7AppointmentToCV; here they are rolled to
        // midnight in the device zone, the reverse of that write.
        if (app.isAllDay()) {
        	switchAllDayAppToTimezone(app, TimeZone.getTimeZone(Time.getCurrentTimezone()));
        }
             
        return app;
	}

	/**
	 * Resolves the sync id to the master row first; an unknown id gives 0 and the query then finds
	 * no attendees.
	 */
	public void getAttendees(Z7SyncItemIdentifier id, Z7Appointment appointment) {
		getAttendees(getEventIdFromSyncId(id.toNativeId()), appointment);		
	}	
	/**
	 * Reverses createAttendees: statuses 3 and 4 are swapped back, type 2 becomes role 2, and
	 * relationship 2 rows become the organizer with role 0. If several rows carry relationship 2,
	 * the last one read ends up as organizer.
	 */
	public void getAttendees(int eventId, Z7Appointment appointment){
		String where = "event_id=" + eventId;
		Cursor cursor = getContentResolver().query(Z7CalendarContent.Attendees.CONTENT_URI,null,where,null,null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Z7MeetingParticipant participant = new Z7MeetingParticipant();
					participant.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("attendeeName")));
					participant.setEmailAddress(cursor.getString(cursor.getColumnIndexOrThrow("attendeeEmail")));
					int status = cursor.getInt(cursor.getColumnIndexOrThrow("attendeeStatus"));
					switch(status) {
					case 3:
						status = 4;
						break;
					case 4:
						status = 3;
						break;
					}
					participant.setStatus(status);
					if (cursor.getInt(cursor.getColumnIndexOrThrow("attendeeType")) == 2) {
						participant.setRole(2);
					}
					else
						participant.setRole(1);
					
					if (cursor.getInt(cursor.getColumnIndexOrThrow("attendeeRelationship")) == 2) {
						participant.setRole(0);
						appointment.setOrganizer(participant);
					}
					else
						appointment.addAttendee(participant);
				}
			} finally {
				cursor.close();
			}
		}
	}
	/**
	 * Any deserialization error is logged and results in null, which getEvent treats as no stored
	 * properties.
	 */
	private Object getExtendedProperty(int eventId, String key) {
		byte[] b = getExtendedPropertyByteArray(eventId, key);
		Object o = null;
		try {
			o = DataSerializer.deSerialize(b);
		} catch (Exception e) {
			Z7Logger.e(TAG, "Deserialize error " + e);
		}
		return o;
	}

	public byte[] getExtendedPropertyByteArray(Z7SyncItemIdentifier id, String key) {
		return getExtendedPropertyByteArray(getEventIdFromSyncId(id.toNativeId()), key);
	}

	/**
	 * @return Contents of extended property identified by event id and property name
	 */
	private byte[] getExtendedPropertyByteArray(int eventId, String key) {
		byte[] data = null;
		String where =  "event_id=" + eventId + " and name=\"" + key + "\"";
		Cursor cursor = getContentResolver().query( Z7CalendarContent.ExtendedProperties.CONTENT_URI ,new String[]{"value"},where,null,null);
		String res = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					res = cursor.getString(0);
					// Stored values of four characters or fewer are treated as absent and give
					// null.
					if (res != null && res.length() > 4)
						data = Base64.decode(res);
				}
			} finally {
				cursor.close();
			}
		} 
		return data;
	}

	/**
	 * Rolls the dates of an all day event to midnight in the given time zone.
	 */
	void switchAllDayAppToTimezone(Z7Appointment app,TimeZone tz) {
    	GregorianCalendar cal = new GregorianCalendar(tz);
    	// The duration is read before the start is rolled and written back afterwards, so the end
    	// follows the new start.
    	int duration = app.getDuration();
    	rollToMidnigth(app.getStartTime(),cal);
    	app.setDuration(duration);
    	if (app.hasRecurrenceId()) {
    		rollToMidnigth(app.getRecurrenceId(),cal);        		
    	}
    	for (int i=0;i<app.getNumberOfDeletedOccurrences();i++) {
    		rollToMidnigth(app.getDeletedOccurrence(i),cal);
    	}
    	// When the rule names both a month and a day of month, both are recomputed from the rolled
    	// start in tz; a start rolled to day 15 of 0-based month 5 gives BYMONTH 6 and BYMONTHDAY
    	// 15, the +1 because Calendar.MONTH counts from 0.
    	if(app.hasRecurrenceRule() && app.getRecurrenceRule() != null && app.getRecurrenceRule().getByMonth() != 0 && app.getRecurrenceRule().getByMonthDay() != 0) {
    		Calendar c = new GregorianCalendar(tz);
    		c.setTime(app.getStartTime());
    		Z7RecurrenceRule rr = app.getRecurrenceRule();
    		rr.setByMonth((short)(c.get(Calendar.MONTH) + 1));
    		rr.setByMonthDay((short)c.get(Calendar.DAY_OF_MONTH));
    		app.setRecurrenceRule(rr);
    	}
    	for (int i=0; i< app.getNumberOfRecurrenceDates(); i++) {
    		rollToMidnigth(app.getRecurrenceDate(i),cal);
    	}
    	if (app.hasRecurrenceRule() && app.getRecurrenceRule() != null && app.getRecurrenceRule().getUntil() != null) { 
    		rollToMidnigth(app.getRecurrenceRule().getUntil(),cal);
    	}
	}

	/**
	 * Rounds the date to the nearest midnight in the calendar's time zone.
	 * 
	 * @param date
	 * @param cal
	 */
	void rollToMidnigth(Date date,Calendar cal) {
		// Noon and later moves to the next midnight and earlier times to the same day's midnight:
		// 13:30 becomes 00:00 of the next day, 11:59 becomes 00:00 of the same day. The Date is
		// changed in place.
		cal.setTime(date);
		if (cal.get(Calendar.HOUR_OF_DAY) > 11)
			cal.add(Calendar.DATE,1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		date.setTime(cal.getTimeInMillis());
	}

	@Override
	public boolean itemDataDeliveryNotification(
			Z7SyncFolderIdentifier folderIdentifier,
			Z7SyncItemIdentifier identifier, Z7SyncItem item, Z7Result error) {
		Z7Logger.v(TAG,"itemDataDeliveryNotification:" + identifier + ", item=" + SensitiveDataPrinter.getMasked(item) + ", folderIdentifier=" + folderIdentifier + ", error=" + error);
		
		// Returning false asks the engine to resend the item; a null or successful error value
		// counts as delivered.
		if (error != null && Z7Result.Z7_FAILED(error)) {
			Z7Logger.d(TAG,"Should be resent");
			return false; 
		}
		return true;
	}
	
	@Override
	public void packageDataDeliveryNotification(short packageType,
			Object token, Z7Result error) {
	}
	
	@Override
	public Z7Result resetData() {
		// The result reflects only the delete; the precreated calendar is recreated whatever
		// happened.
		Z7Result res = deleteDataStore();    
		createPrecreatedCalendarIfNeeded();
		return res;    	
	}

	@Override
	public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItemData itemData, Z7SyncFolderIdentifier newFolderIdentifier,
			Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
		int oldCalendarId = 0;
		int newCalendarId = 0; 

		// doUpdateItem below can shift an all-day appointment's dates in place, and the change key
		// is built from this same object afterwards.
		Z7Appointment z7appt = new Z7Appointment(itemData);

		if (folderIdentifier != null) {
			// May throw NumberFormatException for a non-numeric id or Resources.NotFoundException
			// when the folder's calendar is missing.
			oldCalendarId = getCalendarIdFromNativeId(Integer.parseInt(folderIdentifier.toNativeId()));
		} else {
			oldCalendarId = getPrecreatedCalendarId();
		}

		if (newFolderIdentifier != null) {
			newCalendarId = getCalendarIdFromNativeId(Integer.parseInt(newFolderIdentifier.toNativeId()));
		} else {
			// Without a target folder the event stays in its current calendar.
			newCalendarId = oldCalendarId;
		}

		String syncId = ((SDSyncItemIdentifier)identifier).toNativeId();

		// doUpdateItem writes newCalendarId into calendar_id, which is how an event moves between
		// calendars.
		Z7Result result = doUpdateItem(z7appt, newCalendarId, syncId);
        if (result != Z7Result.Z7_E_FAIL) {
            // A new identifier is produced only when the calendar actually changed and the caller
            // passed an array; the clone keeps the item id and takes its parent from
            // getNativeIdFromCalendarId, which is 0 without multi-calendar support.
            if (newIdentifier != null && oldCalendarId != newCalendarId) {
                SDSyncItemIdentifier newSyncId = (SDSyncItemIdentifier)identifier.clone();
                newSyncId.setParentFolderId(getNativeIdFromCalendarId(newCalendarId));
                newIdentifier[0] = newSyncId;
            }
            if (newChangeKey != null) {
                newChangeKey[0] = createChangeKey(z7appt);
            }
            result = Z7Result.Z7_OK;
        }

		return result;
	}

	private Z7Result doUpdateItem(Z7Appointment z7appt, int calendarId, String syncId) {
		
		Z7Result result = Z7Result.Z7_OK;
		ContentValues eventValues = z7AppointmentToCV(z7appt, calendarId, syncId);
		// When the sync id is unknown, uid is 0 and the uid check short-circuits before any update
		// is attempted.
		int uid = getEventIdFromSyncId(syncId);
        Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(uid));
		if ((uid != 0) && (getContentResolver().update(uri, eventValues, null, null) != 0)) {
			// Reminders are rebuilt on every update, but attendees and exception rows are replaced
			// only when the incoming appointment carries them; otherwise the stored rows are kept.
			deleteReminder(uid);
			addReminder(z7appt, uid);
			if (z7appt.hasAttendees()) {
				deleteAttendees(uid);
				createAttendees(z7appt, uid);
			}
			if (z7appt.hasExceptions()) {
				deleteExceptions(syncId);
				createExceptions(z7appt, calendarId, syncId);
			}
			if (userIsOrganizer(z7appt)) {
				updateMeetingMetaData(uid, z7appt);
			}

            if (z7appt.hasGlobalMeetingId()) {
                updateMeetingIdData(uid, z7appt);
            }

            if (z7appt.hasColor() && !accountSupportsMultiCalendarSync()) {
            	updatePrecreatedCalendarColor(z7appt.getColor(), calendarId);
            }
			// The dirty flag is cleared after all child writes so the observer-triggered
			// handleEventChanges does not report this update back.
			clearDirtyFlag(uri, null);
		} else {
			result = Z7Result.Z7_E_FAIL;
		}
		return result; 	
	}
	
	private boolean accountSupportsMultiCalendarSync() {
		// Multi-calendar mode means the connector lists the folders extra feature for type 257;
		// many methods here choose between the folder path and the precreated calendar on this
		// check.
		return m_account.isExtraFeatureAvailable("folders", (short) 257);
	}

	/**
	 * Queries and updates the precreated calendar row through the sync-adapter URI; the color is
	 * written only when the stored value is null or differs from the new one.
	 */
	private void updatePrecreatedCalendarColor(String color, int calendarId) {
		Cursor cursor = null;
		try {
			
			Uri uri = addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI);
			
			int newColor = mapCalendarColorFromZ7ToDb(color);

			String selection = precreatedCalendarSelection();	   

			cursor = getContentResolver().query(
					uri,
					new String[] { "_id", "color" },
					selection, null, null);

			if (cursor != null && cursor.moveToFirst()) {

				// Only update if color has actually changed
				if (cursor.isNull(
						cursor.getColumnIndexOrThrow("color"))
						|| cursor.getInt(
								cursor.getColumnIndexOrThrow("color")) != newColor) {
					ContentValues calendarValues = new ContentValues();
					calendarValues.put("color", Integer.valueOf(newColor));
					uri = ContentUris.withAppendedId(uri, 
							cursor.getInt(
									cursor.getColumnIndexOrThrow("_id")));
					getContentResolver().update(uri, calendarValues, null, null);
					Z7Logger.d(TAG, "Color of calendar " + calendarId + " changed to " + Integer.toHexString(newColor));
				}
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "Failed to update calendar color", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * For all-day appointments the call below changes the caller's appointment in place, not a
	 * copy held here.
	 */
	private ContentValues z7AppointmentToCV(Z7Appointment app, int localCalendarId, String syncId) {

		// each event has it's own timezone GMT if all_day is selected
		if (app.isAllDay()) 
			switchAllDayAppToTimezone(app, TimeZone.getTimeZone("UTC"));

		//basic parameters
		ContentValues values = new ContentValues();
		values.put("calendar_id", Integer.valueOf(localCalendarId));
		// Even with _sync_dirty 0 in these values, writes through the plain URI are followed by
		// clearDirtyFlag in the callers.
		values.put("_sync_dirty", Integer.valueOf(0));

		values.put("_sync_account", mSyncAccount.name);
		values.put("_sync_account_type", mSyncAccount.type);

		// Exception rows point at the master through originalEvent and originalInstanceTime and
		// get no _sync_id; one that carries deleted occurrences, which is what
		// generateDeletedException builds, is stored with status 2 (cancelled).
		if (app.hasRecurrenceId()) { //Exception
			values.put("originalEvent", syncId);
			values.put("originalInstanceTime", Long.valueOf(app.getRecurrenceId().getTime()));
			if (app.hasDeletedOccurrences() && app.getNumberOfDeletedOccurrences() > 0) {
				//Saved as deleted occurrence
				values.put("eventStatus", Integer.valueOf(2));
			}
		} else {
			values.put("_sync_id", syncId);
		}

		values.put("title", app.getSummary());
		values.put("description",app.getDescription());
		values.put("eventLocation",app.getLocation());

		//Specifying (phone) specific time zones
		values.put("eventTimezone", mapTimeZone(app));

		// Duration is written for every event, e.g. 90 minutes gives PT90M and an all-day 2880
		// gives P2D; dtend is added only for non-recurring events.
		values.put("duration", formatDuration(app.getDuration(), app.isAllDay()));
		values.put("dtstart", Long.valueOf(app.getStartTime().getTime()));
		if (!app.hasRecurrenceRule() && !app.hasRecurrenceDates()) {
			values.put("dtend", Long.valueOf(app.getEndTime().getTime()));        	
		}
		values.put("allDay", Integer.valueOf(app.isAllDay() ? 1 : 0));
		// Z7 types 0, 1 and 2 map to visibility 3, 2 and 1, other types to 0;
		// cursorToZ7Appointment maps 3, 2 and 1 back, and reads 0 and unknown values as type 0.
		if (app.hasType()) {
			switch (app.getType()) {
			case 0:
				values.put("visibility", Integer.valueOf(3));
				break;
			case 1:
				values.put("visibility", Integer.valueOf(2));
				break;
			case 2:
				values.put("visibility", Integer.valueOf(1));
				break;
			default:
				values.put("visibility", Integer.valueOf(0));
				break;
			}
		}
		StringBuilder s = null;
		if(app.hasRecurrenceRule()) {
			values.put("rrule",formatRule(app.getRecurrenceRule()));
			// Each deleted occurrence goes into exdate as a comma-separated UTC date-time, and is
			// also turned into a cancelled exception through generateDeletedException, which
			// createExceptions later writes.
			if (app.hasDeletedOccurrences()) {
				s = new StringBuilder();
				int cnt = app.getNumberOfDeletedOccurrences();
				for(int i=0; i<cnt; i++) {
					if(i>0)
						s.append(",");
					s.append(formatDate(app.getDeletedOccurrence(i)));
					generateDeletedException(app, app.getDeletedOccurrence(i));
				}
				values.put("exdate", s.toString());
		    	
			}

		} else 
			if (app.hasRecurrenceDates()) {
				s = new StringBuilder();
				int cnt = app.getNumberOfRecurrenceDates();
				for(int i=0; i<cnt; i++) {
					if(i>0)
						s.append(",");
					s.append(formatDate(app.getRecurrenceDate(i)));
				}
				values.put("rdate", s.toString());
			}
		// Explicit nulls make an update clear a rule or date list left over from the previous
		// version of the event.
		if (!values.containsKey("rdate")) {
			values.put("rdate", (String)null);
		}
		if (!values.containsKey("rrule")) {
			values.put("rrule", (String)null);
		}

		// hasAlarm is set to 1 only when the reminder is present, set and has minutes; this method
		// never writes 0.
		if(app.hasReminder() && app.hasReminderMinutes()) {
			if (app.isReminderSet())
				values.put("hasAlarm", Integer.valueOf(1));
		}
		values.put("hasAttendeeData", Integer.valueOf(app.hasAttendees() ? 1 : 0));
		if(app.getOrganizer() != null) {
			values.put("organizer", app.getOrganizer().getEmailAddress());
		}
		// For meetings, Z7 status 0, 1 and 2 become eventStatus 1, 0 and 2 (confirmed, tentative,
		// cancelled), and cursorToZ7Appointment maps them back the same way.
		if(app.isMeeting()) {
			//If it's a meeting set appropriate status
			if (app.hasStatus())
				switch (app.getStatus()) {
				case 0:
					values.put("eventStatus", Integer.valueOf(1));
					break;
				case 1:
					values.put("eventStatus", Integer.valueOf(0));
					break;
				case 2:
					values.put("eventStatus", Integer.valueOf(2));
					break;
				}
		}
		return values;
	}

	/**
	 * Builds the smallest exception the provider needs for a removed occurrence: recurrence id and
	 * start both equal the occurrence date, and the added deleted occurrence makes
	 * z7AppointmentToCV store it with status 2.
	 */
	private void generateDeletedException(Z7Appointment app, Date date) {
		Z7Appointment ex = new Z7Appointment();
		ex.setRecurrenceId(date);
		ex.setSummary(app.getSummary());
		ex.setStartTime(date);
		ex.setDuration(app.getDuration());
		ex.setAllDay(app.isAllDay());
		ex.addDeletedOccurrence(date);
		app.addException(ex);
	}

	private void addReminder(Z7Appointment app, int eventId) {
		// A reminder row is written only when the reminder exists, is set and has minutes; method
		// 1 is the alert reminder method.
		if(app.hasReminder() && app.isReminderSet() && app.hasReminderMinutes()) {
			ContentValues values = new ContentValues();
			values.put("event_id", Integer.valueOf(eventId));
			values.put("method", Integer.valueOf(1));
			values.put("minutes", Integer.valueOf(app.getReminderMinutes()));
			getContentResolver().insert(Z7CalendarContent.Reminders.CONTENT_URI, values); 
		}
	}

	private void readReminder(Z7Appointment app, int eventId) {
		if(app.hasReminder() && app.isReminderSet() && app.hasReminderMinutes()) {
			ContentValues values = new ContentValues();
			values.put("event_id", Integer.valueOf(eventId));
			values.put("method", Integer.valueOf(1));
			values.put("minutes", Integer.valueOf(app.getReminderMinutes()));
			getContentResolver().insert(Z7CalendarContent.Reminders.CONTENT_URI, values); 
		}
	}

	private void deleteReminder(int eventId) {
		getContentResolver().delete(Z7CalendarContent.Reminders.CONTENT_URI, "event_id=" + eventId, null);
	}

	private void deleteAttendees(int eventId) {
		getContentResolver().delete(Z7CalendarContent.Attendees.CONTENT_URI, "event_id=" + eventId, null);
	}

	private static Date utcToDate(long t) {
		// drop seconds and milliseconds
		t = t / (1000L *60) * (1000L *60);

	return new Date(t);
	}

	public static String formatRule(Z7RecurrenceRule rr) {
			// Keeps the day instance number as a prefix on the BYDAY values, e.g. BYDAY=2MO.
			return formatRule(rr,false);
	}
	
	/**
	 * @param rr
	 * @param useBySetPos if true, the day instance number is written as BYSETPOS instead of being prefixed to the BYDAY values
	 * @return the rule as an RRULE string
	 */
	public static String formatRule(Z7RecurrenceRule rr, boolean useBySetPos) {
		// A weekly rule with first day 1, mask bits 1 and 2 and neither until nor count formats as
		// FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU;UNTIL=<maximum date>. With day instance 2 and
		// useBySetPos false BYDAY becomes 2MO; with useBySetPos true it stays MO and ;BYSETPOS=2
		// follows.
		StringBuilder s = new StringBuilder();

		s.append("FREQ=");
		// An unknown frequency leaves FREQ= without a value; only weekly rules get WKST.
		switch (rr.getFrequency()) {
		case 0:
			s.append("DAILY");
			break;
		case 1:
			s.append("WEEKLY");
			s.append(";WKST=");
			s.append(Z7WeekDayToString(rr.getFirstDayOfWeek()));
			break;
		case 2:
			s.append("MONTHLY");
			break;
		case 3:
			s.append("YEARLY");
			break;
		}

		if(rr.hasUntil() && rr.getUntil() != null) {
			s.append(";UNTIL=");
			// getUntilDate clamps an until date after the maximal year to the end of that year.
			s.append(formatDate(getUntilDate(rr)));
		}
		if(rr.hasCount()) {
			s.append(";COUNT=");
			s.append(rr.getCount());
		}
		if(rr.hasInterval()) {
			s.append(";INTERVAL=");
			s.append(rr.getInterval());

		}
		boolean daysAppended = false;
		if(rr.getDayOfWeekMask() != 0) {
			short dowMask = rr.getDayOfWeekMask();
			s.append(";BYDAY=");
			// Bit i of the mask is weekday i, with 0 for Sunday through 6 for Saturday, matching
			// Z7WeekDayToString.
			for(short i=0;i<7;i++) {
				if(((dowMask>>i)&1) != 0) {
					if(daysAppended) {
						s.append(',');
					}
					if (!useBySetPos && rr.hasDayInstanceNumber())
						s.append(rr.getDayInstanceNumber());
					s.append(Z7WeekDayToString(i));
					daysAppended = true;
				}
			}
		}
		// BYSETPOS is written when it was requested, or when there were no weekdays for the
		// instance number to prefix.
		if(rr.hasDayInstanceNumber() && (useBySetPos || !daysAppended)) {
			s.append(";BYSETPOS=");
			s.append(rr.getDayInstanceNumber());
		}
		if(rr.hasByMonthDay()) {
			s.append(";BYMONTHDAY=");
			s.append(rr.getByMonthDay());
		}
		if(rr.hasByMonth()) {
			s.append(";BYMONTH=");
			s.append(rr.getByMonth());
		}

		// A rule with neither an end date nor a count is still closed with the maximum until date,
		// so every rule written here is bounded.
		if (!rr.hasUntil() && !rr.hasCount()) {
			s.append(";UNTIL=");
			s.append(formatDate(getMaxUntilDate()));
		}

		return s.toString();
	}

	private static Date getUntilDate(Z7RecurrenceRule rr) {
		Date untilDate = rr.getUntil();
		return isDateAfterCalendarMaxDate(untilDate) ? getMaxUntilDate() : untilDate;		 
	}

	/**
	 * The year is taken in UTC, so a date late on the last day of the maximal year in an eastern
	 * zone may already count as the following year.
	 */
	private static boolean isDateAfterCalendarMaxDate(Date date) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		return year > MAXIMAL_YEAR;
	}

	private static Date getMaxUntilDate() {
		// Only year, month and day are set, so the time of day comes from the moment the calendar
		// was created.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.YEAR, MAXIMAL_YEAR);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 31);
		return c.getTime();
	}

	private static String formatDate(Date date) {
		// Converts to UTC before formatting, giving a yyyyMMdd'T'HHmmss'Z' string.
		Time t = new Time();
		t.set(date.getTime());
		t.switchTimezone("UTC");
		t.normalize(false);
		return t.format2445();
    }

	private static Date parseDate(String s)    {
        // Null or empty input gives null; otherwise the parsed time is converted to millis and
        // truncated to the minute by utcToDate.
        Time time = new Time();
        Date date;
        if (!TextUtils.isEmpty(s)) {
            if (!time.parse(s) && !time.allDay) {
                time.switchTimezone("UTC");
            }
            date = utcToDate(time.toMillis(true));
        } else {
            date = null;
        }
        return date;
	} 

	/**
	 * FREQ=WEEKLY;BYDAY=-1SU;COUNT=5 gives frequency 1, day instance -1, mask bit 0 and count 5.
	 * Unknown names are ignored, and a badly formed number throws NumberFormatException to the
	 * caller.
	 */
	public static Z7RecurrenceRule parseRule(String s) {
		if (s == null || s.length() == 0)
			return null;

		Z7RecurrenceRule rule = new Z7RecurrenceRule();
		String as[] = s.split(";");

		for(String prop : as) {
			int vs = prop.indexOf('=');
			// Entries without '=' or with an empty value are skipped.
			if(vs < 0 || vs == prop.length()-1)
				continue;
			String nameStr = prop.substring(0,vs);
			String valueStr = prop.substring(vs+1);
			if(nameStr.equals("FREQ")) {
				if(valueStr.equals("DAILY")) {
					rule.setFrequency(0);
				} else if(valueStr.equals("WEEKLY")) {
					rule.setFrequency(1);
				} else if(valueStr.equals("MONTHLY")) {
					rule.setFrequency(2);
				} else if(valueStr.equals("YEARLY")) {
					rule.setFrequency(3);
				} else {
					// An unknown frequency drops the whole rule; cursorToZ7Appointment then treats
					// the event as having no rule.
					return null;
				}
				continue;
			}        	
			if(nameStr.equals("WKST")) {
				rule.setFirstDayOfWeek(StringToZ7WeekDay(valueStr));
				continue;
			}
			if(nameStr.equals("UNTIL")) {
				if(!TextUtils.isEmpty(valueStr)) {
	                // An until value of 19700101 is skipped, leaving the rule without an end date.
	                if("19700101".equals(valueStr)) {
	                	continue;
	                }
	                rule.setUntil(parseDate(valueStr));
				}
				continue;
			}
			if(nameStr.equals("COUNT")) {
				rule.setCount(Short.parseShort(valueStr));
				continue;
			}
			if(nameStr.equals("INTERVAL")) {
				rule.setInterval(Short.parseShort(valueStr));
				continue;
			}
			if(nameStr.equals("BYDAY")) {
				String ds[] = valueStr.split(",");
				short dowMask = 0;
				for(String day : ds) {
					// A code longer than two characters carries an instance prefix: -1SU gives
					// instance -1 and day SU. The last prefixed code sets the rule's single
					// instance number.
					if(day.length() > 2) {
						short dayNum = Short.parseShort(day.substring(0, day.length()-2));
						day = day.substring(day.length()-2);
						rule.setDayInstanceNumber(dayNum);
					} 
					// Codes StringToZ7WeekDay does not recognize map to 0 and set the Sunday bit.
					dowMask |= 1<<StringToZ7WeekDay(day);
				}
				rule.setDayOfWeekMask(dowMask);
				continue;
			}
			if(nameStr.equals("BYMONTH")) {
				rule.setByMonth(Short.parseShort(valueStr));
				continue;
			}
			if(nameStr.equals("BYMONTHDAY")) {
				rule.setByMonthDay(Short.parseShort(valueStr));
				continue;
			}
			if(nameStr.equals("BYSETPOS")) {
				rule.setDayInstanceNumber(Short.parseShort(valueStr));
				continue;
			}   		
		}

		return rule;
	}

    /**
     * All-day events get UTC. Otherwise the device zone is kept unless the appointment has a zone
     * that does not match it; then the first available zone with the same raw offset and DST
     * behaviour is used. A standard bias of -120 searches zones at +7,200,000 ms, and if none
     * matches the device zone stays.
     */
    private String mapTimeZone(Z7Appointment app) {
		Z7TimeZone timeZone = app.getTimeZone();

		// Localize all day events
        String currtzid;
		if (app.isAllDay()) {
			// Localized all day events has 0 bias in the native calendar
			currtzid = "UTC";
		} else {
			// Normal events has local time zone 
            currtzid = Time.getCurrentTimezone();
			TimeZone tz = TimeZone.getTimeZone(currtzid);

			if (timeZone != null && !timeZoneMatchesZ7TimeZone(tz, timeZone)) {

				String tzids[] = TimeZone.getAvailableIDs(-timeZone.getStandardBias() * 60 * 1000);

				for (String tzid : tzids) {
					if (timeZoneMatchesZ7TimeZone(TimeZone.getTimeZone(tzid), timeZone)) {
						currtzid = tzid;
						break;
					}
				}
			} 
		}

		return currtzid;
	}

	private boolean timeZoneMatchesZ7TimeZone(TimeZone tz, Z7TimeZone z7tz) {

		// Bias is in minutes and opposite in sign: stdBias -120 matches a raw offset of +7,200,000
		// ms. A zone without DST matches a Z7 zone whose daylight start month is 0.
		if (tz.getRawOffset() == -(z7tz.getStandardBias()*60*1000) &&
				tz.useDaylightTime() == (z7tz.getDaylightStartMonth() != 0)) {

			// With stdBias -120 and dstBias -180 the delta is 60 * 60 * 1000 = 3,600,000 ms, which
			// must equal the zone's DST savings.
			int delta = (z7tz.getStandardBias() - z7tz.getDaylightBias())*60*1000;

			if (!tz.useDaylightTime() || tz.getDSTSavings() == delta) {
				//Bias/DST delta seem to match
				return true;
			}
		}

		return false;
	}

	static public Z7TimeZone timeZoneToZ7TimeZone(TimeZone tz) {
        // A zone at +2 hours gives stdBias -120; one hour of DST savings gives dstBias -180.
        // Transition hours are fixed at 2 for DST start and 3 for standard start.
        short stdBias = (short)(-tz.getRawOffset()/(60*1000));
		Z7TimeZone z7tz;

		if (tz.useDaylightTime()) {
            short dstBias = (short)(stdBias - tz.getDSTSavings()/(60*1000));
            short dstStartMonth = 0, dstStartHour = 2, dstStartMinute = 0;
            short dstStartDayOfMonth[] = new short[2];
            short stdStartMonth = 0, stdStartHour = 3, stdStartMinute = 0;
            short stdStartDayOfMonth[] = new short[2];
            Calendar cal = Calendar.getInstance(tz);
            int year = cal.get(Calendar.YEAR);
            // Starts at 00:01 on the first day of the current year and checks the first day of
            // each following month.
            cal.set(year, 0, 1, 0, 1);
            boolean prevMonthInDst = cal.getTimeZone().inDaylightTime(cal.getTime());

			// The first month whose first day is in DST is stored as dstStartMonth: a zone
			// switching during 0-based month 2 is first in DST on the first day of month 3, so 3
			// is stored, which getDstTransitionInMonth reads as the 1-based month of the switch.
			// Zones already in DST in January find the standard start first in the same way.
			for (int month = 1; month < 12; month++) {
				cal.set(Calendar.MONTH, month);

				boolean inDaylightTime = cal.getTimeZone().inDaylightTime(cal.getTime());

				if (inDaylightTime && !prevMonthInDst) {
					dstStartMonth = (short)month;
				} else if (!inDaylightTime && prevMonthInDst) {
					stdStartMonth = (short)month;
				}
				if (dstStartMonth != 0 && stdStartMonth != 0) {
					break;
				}
				prevMonthInDst = inDaylightTime;
			}

			// A zone that claims DST but shows no change on any first of the month is stored with
			// its standard bias only.
			if (dstStartMonth == 0 && stdStartMonth == 0) {
				z7tz = new Z7TimeZone(stdBias);
			} else {
				getDstTransitionInMonth(true, cal, dstStartMonth, dstStartDayOfMonth);
				getDstTransitionInMonth(false, cal, stdStartMonth, stdStartDayOfMonth);
				
				z7tz = new Z7TimeZone(stdBias, 
						stdStartMonth, stdStartDayOfMonth[0], stdStartDayOfMonth[1], stdStartHour, stdStartMinute,
						dstBias, 
						dstStartMonth, dstStartDayOfMonth[0], dstStartDayOfMonth[1], dstStartHour, dstStartMinute);
			}
		} else {
			z7tz = new Z7TimeZone(stdBias);
		}
		return z7tz;
	}

    /**
     * Binary search over day offsets 0 to 31 from 00:01 on the first of the month: highDay moves
     * to days whose DST state already equals toDst, lowDay to days before, until they are adjacent
     * and lowDay is the day of the switch. dayOfMonth[1] gets the weekday (0 for Sunday) and
     * dayOfMonth[0] its occurrence within the month.
     */
    private static void getDstTransitionInMonth(boolean toDst, Calendar cal, short month, short dayOfMonth[]) {
    	cal.set(Calendar.MONTH, month-1);
    	cal.set(Calendar.DAY_OF_MONTH, 1);
    	long beginningOfMonth = cal.getTime().getTime();
    	int lowDay = 0;
    	int highDay = 31;
    	int day;
    	Date d;
    	while (highDay-lowDay > 1) {
    		day = (lowDay+highDay)/2;
    		d = new Date(beginningOfMonth + day*(1000L*60*60*24));
    		if (cal.getTimeZone().inDaylightTime(d) == toDst) {
    			highDay = day;
    		} else {
    			lowDay = day;
    		}
    	}
        // lowDay is the last day before the transition
        cal.setTime(new Date(beginningOfMonth + lowDay*(1000L*60*60*24)));
        dayOfMonth[1] = (short)(cal.get(Calendar.DAY_OF_WEEK)-1);
        short dowin = (short)cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        // Z7 uses 5 for the last occurrence of the weekday in the month
        if (dowin == 4) { 
        	cal.add(Calendar.DATE, 7);
        	if ( cal.get(Calendar.MONTH) != month -1 ) {
	        	// Last one in fact
        		dowin = 5; 
	        }
        }
        if (dowin == -1) {
        	dowin = 5;
        }
        dayOfMonth[0] = dowin;
    }
	
	/**
	 * 0 and any value outside 1 to 6 format as SU.
	 */
	private static String Z7WeekDayToString(short day) {
		String s;
		switch (day) {
		case 1: s = "MO"; break;
		case 2: s = "TU"; break;
		case 3: s = "WE"; break;
		case 4: s = "TH"; break;
		case 5: s = "FR"; break;
		case 6: s = "SA"; break;
		default: s = "SU"; break;
		}
		return s;
	}
	
	/**
	 * Reverse of Z7WeekDayToString; SU and any unrecognized code give 0.
	 */
	private static short StringToZ7WeekDay(String day) {
		 return day.equals("MO") ? (short) 1 : 
			day.equals("TU") ? (short) 2 :
			day.equals("WE") ? (short) 3 :
			day.equals("TH") ? (short) 4 :
			day.equals("FR") ? (short) 5 :    
			day.equals("SA") ? (short) 6 :    
			(short) 0;
	}

	public void cursorToZ7Appointment(Cursor cursor, Z7Appointment app, ContentResolver cr) {        
		int columnIndex;
		//mandatory parameters
		columnIndex = cursor.getColumnIndex("title");
		// Null text columns become empty strings so the appointment always has a summary,
		// description and location.
		String strTemp = cursor.getString(columnIndex);
		if(strTemp == null)
			strTemp = "";
		app.setSummary(strTemp);

		columnIndex = cursor.getColumnIndex("description");
		strTemp = cursor.getString(columnIndex);
		if(strTemp == null)
			strTemp = "";
		app.setDescription(strTemp);

		columnIndex = cursor.getColumnIndex("eventLocation");
		strTemp = cursor.getString(columnIndex);
		if(strTemp == null)
			strTemp = "";
		app.setLocation(strTemp);

		columnIndex = cursor.getColumnIndex("eventStatus");
		// A null eventStatus leaves the appointment's status unset; otherwise 0, 1 and 2 map to Z7
		// 1, 0 and 2.
		if(!cursor.isNull(columnIndex)){
			int nativeStatus = cursor.getInt(columnIndex);
			switch (nativeStatus) {
			case 0:
				app.setStatus(1);
				break;
			case 1:
				app.setStatus(0);
				break;
			case 2:
				app.setStatus(2);
				break;
			}
		}
		updateMeetingStatus(app,cursor);
		
		columnIndex = cursor.getColumnIndex("dtstart");
		// The start is truncated to the minute by utcToDate.
		app.setStartTime(utcToDate(cursor.getLong(columnIndex)));		

		columnIndex = cursor.getColumnIndex("allDay");
		app.setAllDay(cursor.getInt(columnIndex) == 1);

		// Handle timezone
		String timeZone = Time.getCurrentTimezone();
		if(!app.isAllDay()) {
			columnIndex = cursor.getColumnIndex("eventTimezone");
			timeZone = cursor.getString(columnIndex);
		}
		app.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(timeZone)));		

		columnIndex = cursor.getColumnIndex("visibility");
		switch(cursor.getInt(columnIndex)) {
		case 1:
			app.setType(2);
			break;
		case 2:
			app.setType(1);
			break;
		case 3:
			app.setType(0);
			break;
		default:
			app.setType(0);
			break;
		}
		columnIndex = cursor.getColumnIndex("originalInstanceTime"); 
		long avlong = cursor.getLong(columnIndex) ;
		// A stored originalInstanceTime of 0 means the row is not an exception.
		if (avlong != 0 )
			app.setRecurrenceId(utcToDate(avlong));

		columnIndex = cursor.getColumnIndex("rrule");
		Z7RecurrenceRule z7rule = parseRule(cursor.getString(columnIndex));
		if(z7rule != null) {
			app.setRecurrenceRule(z7rule);
		}

		columnIndex = cursor.getColumnIndex("rdate");
		strTemp = cursor.getString(columnIndex);
		if (strTemp != null) {
			String as[] = strTemp.split(",");
			for (String str : as) {
				app.addRecurrenceDate(parseDate(str));
			}
		}
		// exdate is read only for recurring events and each entry becomes a deleted occurrence.
		if (app.hasRecurrenceRule() || app.hasRecurrenceDates()) {
			app.setRecurring(true);
			columnIndex = cursor.getColumnIndex("exdate");
			strTemp = cursor.getString(columnIndex);
			if (strTemp != null) {
				String as[] = strTemp.split(",");
				for (String str : as) {
					app.addDeletedOccurrence(parseDate(str));
				}
			}
		} else {
			app.setRecurring(false);
		}

		// Recurring events use the duration, others use dtend when present
		int durationindex = cursor.getColumnIndex("duration");
		int dtendindex = cursor.getColumnIndex("dtend");

		// A recurring row with duration PT60M gets 60 minutes; a non-recurring row with dtend gets
		// its end time; a row with duration but no dtend also uses the duration.
		if (!cursor.isNull(durationindex) && (app.hasRecurrenceRule() || cursor.isNull(dtendindex))) {
			app.setDuration(parseDuration(cursor.getString(durationindex)));
		} else if (!cursor.isNull(dtendindex)) {			
			app.setEndTime(utcToDate(cursor.getLong(dtendindex)));
		}	

		columnIndex  = cursor.getColumnIndex("hasAlarm");

		// Only the first reminder row's minutes are used, and only when hasAlarm is 1.
		if(cursor.getInt(columnIndex) == 1) {
			int eventId = cursor.getInt(cursor.getColumnIndex("_id"));
			String where =  "event_id=" + eventId ;
			Cursor reminder = cr.query(Z7CalendarContent.Reminders.CONTENT_URI,new String[]{"minutes"},where,null,null);
			if (reminder != null) {
				try {
					if (reminder.moveToFirst()) {
						app.setReminderMinutes(reminder.getInt(0));
					}
				} finally {
					reminder.close();
				}
			} 
		}
		// The reminder flag follows whether minutes were found above.
		app.setReminder(app.hasReminderMinutes());

		readOrganizer(cursor, app);

	}

	/**
	 * The organizer column holds an address, used as both display name and email, with role 0; a
	 * projection without the column leaves the organizer unset.
	 */
	public static final void readOrganizer(Cursor cursor,Z7Appointment app) {
		int columnIndex = cursor.getColumnIndex("organizer");
		if (columnIndex != -1) {
			String organizer = cursor.getString(columnIndex);
			if (organizer != null) {
				Z7MeetingParticipant participant = new Z7MeetingParticipant();
				participant.setDisplayName(organizer);
				participant.setEmailAddress(organizer);
				participant.setRole(0);
				app.setOrganizer(participant);
			}
		}
	}
	private String formatDuration(int dur, boolean allDay) {
		// All-day durations are whole days by integer division: 2880 gives P2D and 1500 gives P1D;
		// other durations stay in minutes.
		return allDay ? "P" + dur/(60*24) + "D" :  "PT" + dur + "M"; 
	}
	
	/**
	 * Sums the number before each designator, converted to minutes: P1D gives 1440, PT90M gives
	 * 90, P1DT2H gives 1440 + 120 = 1560. Designators are searched in the order W, D, T, H, M, S,
	 * so T only moves the start past itself, and seconds are divided by 60 with truncation, so
	 * PT30S gives 0.
	 */
	private static int parseDuration(String s) {
        int dr = 0;
        int si = 1;
        char[] ps = {'W', 'D', 'T', 'H', 'M', 'S'};
        int[] lengths = {7 * 24 * 60 * 60, 24 * 60 * 60, 0, 60 * 60, 60, 1};
        for (int i = 0; i < ps.length; i++)
        {
            int index = s.indexOf(ps[i], si);
            if (index != -1)
            {
                if (index > si)
                    dr += Integer.parseInt(s.substring(si, index)) * lengths[i] / 60;
                si = index + 1;
            }
        }
        return dr;
    }

	// Reports deleted, added and changed native calendar events
	public void handleEventChanges() {
		// The flag is cleared first, so changes that arrive while this pass runs schedule a new
		// task.
		mEventChangeProcessingTaskScheduled = false;
		boolean changeBatchStarted = false;
		Z7SyncContentHandler sh = getAccount().getSyncContentHandler((short) 257);
		// Without a content handler the pass returns with the flag already cleared; the dirty rows
		// stay for a later run.
		if (sh == null) {
			Z7Logger.w(TAG, "Not running handleEventChanges without calendar content handler");
			return;
		}
		try {
			// Handle deleted
			Uri deletedLocationUri = Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE ? Z7CalendarContent.Events.CONTENT_URI : Z7CalendarContent.Events.PRE_FROYO_DELETED_CONTENT_URI;
			String where = syncAccountSelection();
			if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE){
				where +=  " AND deleted=1 and " + getEventColumnName("_sync_dirty") + "=1";
			}
			// The sync-adapter parameter makes the final delete below remove the rows instead of
			// flagging them deleted again.
			deletedLocationUri = addSyncAdapterUriParameter(deletedLocationUri);
			ContentResolver cr = getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(deletedLocationUri, new String[] { "_sync_id", "calendar_id" },
						where, null, null);
				if (c != null
						&& c.moveToFirst()) {
					Z7Logger.v(TAG, "handleEventChange deleted " + c.getCount() + " items");
					do {
						String syncId = c.getString(c.getColumnIndexOrThrow("_sync_id"));
						int calendarNativeId = getNativeIdFromCalendarId(c.getInt(c.getColumnIndexOrThrow("calendar_id")));
						Z7CalendarFolderIdentifier calendarIdentifier = createCalendarFolderIdentifier(calendarNativeId);
						SDSyncItemIdentifier identifier = new SDSyncItemIdentifier(Integer.parseInt(syncId), calendarNativeId, -1, (short) 257, m_accountId);
						// The transaction is opened lazily at the first reported change, and the
						// finally block closes it only if it was opened.
						if (!changeBatchStarted) {
							sh.beginSyncTransaction(1);
							changeBatchStarted = true;
						}
						sh.itemDeleted(calendarIdentifier, identifier);
						// Exception rows of the deleted master are removed together with it.
						deleteExceptions(syncId);						
					} while (c.moveToNext());
					// All reported rows are removed in one delete with the same filter.
					cr.delete(deletedLocationUri, where, null);
				}
			} catch (IllegalArgumentException iea) { 
				Z7Logger.v(TAG,"Seven." + iea.getMessage(), iea);
			} finally {
				if (c != null) {
					c.close();
				}
			} 

			// Handle added and changed
			where = syncAccountSelectionForEvents();
			where += " AND " + getEventColumnName("_sync_dirty") + "=1";
			if(Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE){
				where += " AND deleted=0";
			}
			c = cr.query(Z7CalendarContent.Events.CONTENT_URI,
					new String[] { "_id", "_sync_id", "originalEvent",
					"calendar_id" },
					where, null, null);

			if (c != null) {
				try {
					while (c.moveToNext()) {
						int changedEvent = c.getInt(c.getColumnIndexOrThrow("_id"));
						Z7Logger.i(TAG, "handleEventChange changed@" + changedEvent);
						Integer syncId = c.isNull(c.getColumnIndexOrThrow("_sync_id")) ? null : Integer.valueOf(c.getString(c.getColumnIndexOrThrow("_sync_id")));                
						// A changed exception row is reported as its whole series: when the master
						// is found, its row id and sync id replace the exception's own.
						if (!c.isNull(c.getColumnIndexOrThrow("originalEvent"))) {
							int mainId = getEventIdFromSyncId(c.getString(c.getColumnIndexOrThrow("originalEvent")));
							if(mainId > 0) {
								changedEvent = mainId;
								syncId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("originalEvent")));
							}
						}
						Z7Appointment app = getEvent(changedEvent);
						if (app != null) {
							app.setCompleteObject();
							boolean newEvent = false;
							// A row without a sync id was created in the native calendar; it gets
							// a new id from the shared counter and is reported as added.
							if (syncId == null) {
								syncId = new Integer(getNextLocalUid());
								newEvent = true;
								Z7Logger.i(TAG, "handleEventChange newEvent");
							}
							// Attendee rows are loaded into the appointment before the organizer
							// check, which needs them.
							getAttendees(changedEvent, app);
							boolean userIsOrganizer = userIsOrganizer(app);
							// A missing meeting id is generated and stored on the event so later
							// changes to the same meeting can be tracked.
							if ((userIsOrganizer || m_account.isEASScope()) &&
								// create meeting ID if there is none, so we can keep track of changes
                                !app.hasGlobalMeetingId()) {
                                app.setGlobalMeetingId(generateGlobalMeetingId());
                                updateMeetingIdData(changedEvent, app);
							}
							if (!changeBatchStarted) {
								sh.beginSyncTransaction(1);
								changeBatchStarted = true;
							}
							int calendarNativeId = getNativeIdFromCalendarId(c.getInt(c.getColumnIndexOrThrow("calendar_id")));
							Z7CalendarFolderIdentifier calendarIdentifier = createCalendarFolderIdentifier(calendarNativeId);
							Z7SyncItemIdentifier identifier = new SDSyncItemIdentifier(syncId.intValue(), calendarNativeId, -1, (short) 257, m_accountId);
							Z7SyncItemChangeKey newChangeKey = createChangeKey(app);
							if (newEvent) {
								sh.itemAdded(calendarIdentifier, identifier, newChangeKey, null, app, 0);
							} else {
								sh.itemChanged(calendarIdentifier, identifier, newChangeKey, null, app, 0);
							}
							Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, c.getString(c.getColumnIndexOrThrow("_id")));
							// The new sync id is written only onto new master rows; exception rows
							// keep none and stay linked through originalEvent.
							clearDirtyFlag(uri, 
									newEvent && c.isNull(c.getColumnIndexOrThrow("originalEvent")) ? syncId.toString() : null);

							// A null snapshot counts as no earlier attendees, so every current
							// attendee except the organizer receives a new invitation.
							if (userIsOrganizer) {
								IntArrayMap metaData = (IntArrayMap)getExtendedProperty(changedEvent, Z7_METADATA_PROPERTY_NAME);
								List oldAttendees = metaData == null ? null : metaData.getList(0);
								// Build minimal Z7 Appointment to send updates
								Z7Appointment meetingData = new Z7Appointment(app);
								// No exception list should be used in the meeting updates
								meetingData.removeExceptions();
								// meetingChanged is true here, so attendees kept from the snapshot
								// receive an update.
								sendUpdatesToMeetingParticipants(meetingData, oldAttendees, true);
								updateMeetingMetaData(changedEvent, app);
								// The second clear follows the metadata write, so the row ends
								// this pass with the dirty flag reset.
								clearDirtyFlag(uri, null);
							}
						}
					}
				} catch (IllegalArgumentException e) { 
					Z7Logger.e(TAG,"Seven." + e.getMessage(),e);
				} finally {
					c.close();
				}
			}
		} finally {
			if (changeBatchStarted) {                
					sh.endSyncTransaction();
			}
		}
	}

	/**
	 * Read native calendar event meeting status and set it into
	 * Z7Appointment object
	 * @param app Z7Appointment 
	 * @param eventCursor Android calendar event cursor (points to desired event row)
	 */
	private void updateMeetingStatus(Z7Appointment app, Cursor eventCursor) {
		// A null selfAttendeeStatus leaves the meeting status unset.
		if(!eventCursor.isNull(eventCursor.getColumnIndexOrThrow("selfAttendeeStatus"))){
			int selfAttendeeStatus = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("selfAttendeeStatus"));
			// The organizer is always autoaccepted, prevent overwriting it
			String organizer = eventCursor.isNull(eventCursor.getColumnIndexOrThrow("organizer")) ? null : 
				eventCursor.getString(eventCursor.getColumnIndexOrThrow("organizer"));
			// When the organizer column equals the account email the meeting status is 2;
			// otherwise native statuses 0 to 4 map to 0, 3, 4, 1 and 5.
			if (organizer != null && organizer.equals(m_account.m_email)) {
				app.setMeetingStatus(2);
			} else
				switch(selfAttendeeStatus) {
				case 0:
					app.setMeetingStatus(0);
					break;
				case 1:
					app.setMeetingStatus(3);
					break;
				case 2:
					app.setMeetingStatus(4);
					break;
				case 3:
					app.setMeetingStatus(1);
					break;
				case 4:
					app.setMeetingStatus(5);
					break;
				}
		}
	}

	/**
	 * Find self from Z7 appointment participants list
	 * @param app - Z7Appointment to search from
	 * @return the participant matching the account e-mail, or null
	 */
	private Z7MeetingParticipant getSelfFromParticipants(Z7Appointment app) {
		// Returns the first attendee whose email equals the account email, compared
		// case-sensitively.
		Z7MeetingParticipant p;
		for (int i = 0; i < app.getNumberOfAttendees() ; i++) {
			p = app.getAttendee(i);
			if (p != null && p.getEmailAddress().equals(m_account.m_email)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Returns calendar folder identifier for native calendar with 
	 * <code>sync_id</code> native calendar ID
	 * If calendar folder identifier is not supported returns null 
	 * even if native calendar id is given
	 * @param calendarNativeId
	 */
	private Z7CalendarFolderIdentifier createCalendarFolderIdentifier(
			int calendarNativeId) {
		Z7CalendarFolderIdentifier dest = !accountSupportsMultiCalendarSync() ? null : new Z7CalendarFolderIdentifier(calendarNativeId, false);
		return dest;
	}    
	
    // Handles changes to calendars in android
	public void handleCalendarChanges() {        
		// Clearing the flag first lets changes that arrive during this pass schedule another run.
		mCalendarChangeProcessingTaskScheduled = false;                
		if (!accountSupportsMultiCalendarSync()) {
			Z7Logger.v(TAG, "no multi-calendar support; not handling changes");
			return;
		}
        Z7SyncContentHandler sh = getAccount().getSyncContentHandler((short) 257);
        if (sh == null) {
            Z7Logger.w(TAG, "Not running handleCalendarChanges without calendar content handler");
            return;            
        }
        
		// Folders as last stored in the CalendarFolders table, keyed by local_id, the same native
		// id the provider calendars carry in _sync_id.
		Map<Integer, Z7CalendarFolder> remotelyKnownFolders = new HashMap<Integer, Z7CalendarFolder>();

		Cursor cc = getContentResolver().query(Z7Content.CalendarFolders.CONTENT_URI, null, 
				"account_id=" + m_accountId, null, null);
		if (cc != null) {
            try {
                while (cc.moveToNext()) {
                    // A row that cannot be deserialized is skipped, so a native calendar with that
                    // id is reported below as added.
                    try {
                        int id = cc.getInt(cc.getColumnIndexOrThrow("local_id"));                                
                        Z7CalendarFolder f = new Z7CalendarFolder((IntArrayMap) DataSerializer.deSerialize(cc.getBlob(cc.getColumnIndexOrThrow("sync_data"))));
                        remotelyKnownFolders.put(id, f);
                    } catch (IllegalArgumentException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    } catch (NotSupportedTypeException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    } catch (IOException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    }
                    }
            } finally {
                cc.close();
            }
		}
		
		Map<Integer, Z7CalendarFolder> localFolders = getLocalCalendars();

        // Save calendar sync modes before sync
        Map<Z7CalendarFolderIdentifier, Boolean> calendarSyncModes = getCalendarSyncModes();
        
        // The content handler must see all folder deletions, changes and additions between these
        // two calls.
        sh.beginSyncTransaction(10);
		try {
            // Determine added and removed calendars
            Set<Integer> calendarsToAdd = new HashSet<Integer>();
            calendarsToAdd.addAll(localFolders.keySet());
            // Known folders missing locally are reported as deleted; the rest are compared by
            // change key.
            for (int nativeId : remotelyKnownFolders.keySet()) {
                calendarsToAdd.remove(nativeId);
                Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
                if (!localFolders.containsKey(nativeId)) {
                    sh.itemDeleted(null, folderIdentifier);
                } else {
                    // Compare and report changed ones
                    Z7CalendarFolder remoteData = remotelyKnownFolders.get(nativeId);
                    Z7CalendarFolder localData = localFolders.get(nativeId);
    
                    if (!calendarsEqual(localData, remoteData)) {
                        // The local values are merged onto the stored copy, so fields only the
                        // stored copy holds are kept in what gets reported.
                        remoteData.putAll(localData);
                        Z7CalendarFolderChangeKey changeKey = new Z7CalendarFolderChangeKey(remoteData); 
                        sh.itemChanged(null, folderIdentifier, changeKey, null, remoteData, 0);
                    }
                }
            }
            
            // Calendar additions
            for (int nativeId : calendarsToAdd) {
                Z7CalendarFolder folderData = localFolders.get(nativeId);
                Z7CalendarFolderChangeKey changeKey = new Z7CalendarFolderChangeKey(folderData);
                Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
                sh.itemAdded(null, folderIdentifier, changeKey, null, folderData, 0);
            }
		} finally {
		    sh.endSyncTransaction(false);
		}

        // Compare calendar sync modes after sync
        m_account.updateCalendarFolderSyncMode(calendarSyncModes, true);
    }

    /**
     * Calendars with a null or 0 _sync_id, i.e. the precreated one, are left out, so they are
     * never reported as folders.
     */
    private Map<Integer, Z7CalendarFolder> getLocalCalendars() {
        // Gather local data
        Map<Integer, Z7CalendarFolder> localFolders = new HashMap<Integer, Z7CalendarFolder>();
        
        Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, 
                CALENDAR_PROJECTION, syncAccountSelection(),
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(c.getColumnIndexOrThrow("_sync_id"))) {
                        int nativeId = c.getInt(c.getColumnIndexOrThrow("_sync_id"));
                        if (nativeId != 0) {
                            Z7CalendarFolder f = createCalendarFolderFromCursor(c);
                            localFolders.put(nativeId, f);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        
        return localFolders;
    }

    /**
     * A nonzero sync_events means the calendar is synced; without multi-calendar support the key
     * is null, so the entries share one key.
     */
    private void fillCalendarSyncModeFromCursor(Cursor c, Map<Z7CalendarFolderIdentifier, Boolean> calendarSyncModes) {
        int nativeId = c.getInt(c.getColumnIndexOrThrow("_sync_id"));
        boolean z = c.getInt(c.getColumnIndexOrThrow("sync_events")) != 0;
        Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
        calendarSyncModes.put(folderIdentifier, z);
    }

    /**
     * Two nulls are equal, one null is not, and otherwise the change keys built from both folders
     * decide.
     */
    private boolean calendarsEqual(Z7CalendarFolder f1, Z7CalendarFolder f2) {
        if (f1 == null && f2 == null) {
            return true;
        }
        
        if (f1 == null || f2 == null) {
            return false;
        }
        
        Z7CalendarFolderChangeKey ck1 = new Z7CalendarFolderChangeKey(f1);
        Z7CalendarFolderChangeKey ck2 = new Z7CalendarFolderChangeKey(f2);
        return ck1.equals(ck2);
    }

    private byte[] generateGlobalMeetingId() {
        return m_account.getUidGenerator().generateUid();
    }
	
	/**
	 * This method should be only called if user is an organizer. 
	 * Native calendar allows to make do changes to event without responding to participants. 
	 * We should then respond to participants if real changes happen.
	 * There is more information about what actually changed if we have old snapshot 
	 * of attendees.  
	 */
	void sendUpdatesToMeetingParticipants (Z7Appointment appointment, List origAttendees, boolean meetingChanged) {
		List addedAttendees = new ArrayList();
		List removedAttendees = new ArrayList();
		List commonAttendees = new ArrayList();

		// These entries are Z7MeetingParticipant objects, while the snapshot entries are
		// IntArrayMap values; both sides are compared by email.
		List newAttendeeList = appointment.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);

		// Remove autoaccepted + all organizer participant information
		Z7MeetingParticipant organizer = appointment.getOrganizer();
		// The organizer is removed from both lists, comparing emails case-insensitively, so it
		// never receives invitations or cancellations; the lists passed in are changed in place.
		if (organizer != null) {
			String organizerEmail = organizer.getEmailAddress();
			if(organizerEmail != null) {
				if(origAttendees != null) {
					int i = 0;
					while (i < origAttendees.size()) {
						String email = new Z7MeetingParticipant((IntArrayMap) origAttendees.get(i)).getEmailAddress();
						if(organizerEmail.equalsIgnoreCase(email)) {
							origAttendees.remove(i);
						} else {
							i++;
						}
					}
				}
				int i = 0;
				while (i < newAttendeeList.size()) {
					String email = ((Z7MeetingParticipant)newAttendeeList.get(i)).getEmailAddress();
					if(organizerEmail.equalsIgnoreCase(email)) {
						newAttendeeList.remove(i);
					} else {
						i++;
					}
				}
			}
		}

		// With a snapshot of a and b and current attendees b and c, c is invited, a is cancelled
		// and b gets an update.
		diffAttendees(origAttendees, newAttendeeList, addedAttendees, removedAttendees, commonAttendees);
		MeetingRequestHelper.sendMeetingUpdate(appointment, addedAttendees, MEETING_INVITATION_TYPE_NEW, m_account);
		MeetingRequestHelper.sendMeetingUpdate(appointment, removedAttendees, MEETING_INVITATION_TYPE_CANCEL, m_account);
		if (meetingChanged) {
			MeetingRequestHelper.sendMeetingUpdate(appointment, commonAttendees, MEETING_INVITATION_TYPE_UPDATE, m_account);
		}
	}

    /**
     * Copies both lists, then pairs entries by case-insensitive email; each pair moves to
     * commonAttendees and leaves both other lists. Entries without an email are dropped. A
     * duplicate b in the new list facing a single b in the old list pairs once, and the second b
     * stays in addedAttendees.
     */
    void diffAttendees (List origAttendeeList, List newAttendeeList, List addedAttendees, List removedAttendees,
                        List commonAttendees) {
        addedAttendees.clear();
		removedAttendees.clear();
		commonAttendees.clear();

		if (newAttendeeList != null) {
			addedAttendees.addAll(newAttendeeList);
		}
		if (origAttendeeList != null) {
			removedAttendees.addAll(origAttendeeList);
		}
		for(int i=addedAttendees.size()-1; i >= 0; i--) {
			Z7MeetingParticipant attendee1 = (Z7MeetingParticipant)addedAttendees.get(i);
			String email1 = attendee1.getEmailAddress();
			if(email1 == null) {
				addedAttendees.remove(i);
				continue;
			}
			for(int j=removedAttendees.size()-1; j >= 0; j--) {
				Z7MeetingParticipant attendee2 = new Z7MeetingParticipant((IntArrayMap) removedAttendees.get(j));
				String email2 = attendee2.getEmailAddress();
				if(email2 == null) {
					removedAttendees.remove(j);
					continue;
				}
				if(email1.equalsIgnoreCase(email2)) {
					commonAttendees.add(attendee1);
					addedAttendees.remove(i);
					removedAttendees.remove(j);
					break;
				}
			}
		}
	}

	/**
	 * Before Froyo, event column names have to be prefixed with the table name.
	 */
	private static String getEventColumnName(String name) {
		return Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE ? name : "Events." + name;
	}

    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey) {

        // When the server lacks the folders feature but the client has it, the feature is enabled
        // locally and the folder is still added.
        if (!m_account.isExtraFeatureAvailable("folders", (short) 257)){
        	if(!m_account.isExtraFeatureAvailableOnClient("folders", (short) 257)){
        		return Z7Result.Z7_E_UNSUPPORTED;
        	} else {
        		m_account.addExtraFeatureToConnectorLocally("folders", (short) 257);
        	}
        }

        Z7CalendarFolder calFolder = new Z7CalendarFolder(itemData);
        enforceDefaults(calFolder);
		Z7Logger.d(TAG,"ADDING FOLDER "+calFolder.getFolderName());

        Z7Result result;

        // The id allocation, the table insert and the native write happen under the lock that
        // onAccountPairedWithAccountManager also takes.
        synchronized (lock) {
		boolean canAddToNativeCalendar = canAddToNativeCalendar();
        
        int calendarNativeId= getNextLocalUid();
        
        //We always insert data to our own storage. This way we can 
        //always check if operation was a success or not later on
        boolean calendarFolderAddedOK = insertCalendarFolderRow(calendarNativeId, calFolder, false);
        
        // The table row is inserted with added_to_cal 0; clearPendingFlag sets it to 1 only after
        // the native write succeeds, so a deferred or failed native write leaves the folder for
        // addPendingCalendars.
        if(calendarFolderAddedOK && canAddToNativeCalendar){
        	if (addCalendarFolderToNativeDB(calFolder, calendarNativeId)) {
        		clearPendingFlag(calendarNativeId);
        	}
        }else if(!calendarFolderAddedOK){
                Z7Logger.w(TAG, "Failed to insert calendar folder mapping for " + itemData + " to " + Z7Content.CalendarFolders.CONTENT_URI);
        }
        
        if (calendarFolderAddedOK) {
            newFolderIdentifier[0] = createCalendarFolderIdentifier(calendarNativeId);
            newChangeKey[0] = new Z7CalendarFolderChangeKey(calFolder);
            result = Z7Result.Z7_OK;
        } else {
            Z7Logger.w(TAG, "Failed to add calendar data for " + itemData + " to " + Z7CalendarContent.Calendars.CONTENT_URI);
            // Removes any partial table row before the failure is returned.
            deleteCalendarFolderRow(calendarNativeId);
            result = Z7Result.Z7_E_FAIL;
        }
        
        }
        return result;
    }
	/**
	 * Native writes need a paired Android account and a service state for type 257 other than 0
	 * and -1.
	 */
	protected boolean canAddToNativeCalendar(){
		return (mSyncAccount!=null) &&  (m_account.getServiceState((short) 257)!=0) && (m_account.getServiceState((short) 257)!=-1) ;
	}
    /**
     * Fills in what the native calendar needs: device time zone, next color, access level 6
     * (stored as 700) and the owner account as sole author.
     */
    private void enforceDefaults(Z7CalendarFolder calFolder) {
        if (!calFolder.hasTimeZone()) {
            calFolder.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone())));
        }    
        if (!calFolder.hasCalendarColor()) {
            calFolder.setCalendarColor(mCalendarColorManger.getNextCalendarColor());
        }
        if (!calFolder.hasCalendarAccessLevel()) {
            calFolder.setCalendarAccessLevel(6);
        }
        if (!calFolder.hasAuthors()){
        	ArrayList<String> list = new ArrayList<String>(1);list.add(getOwnerAccount());calFolder.setAuthors(list);
        }
    }

	/**
	 * A default folder takes over an existing precreated calendar: that row is updated in place
	 * and gets the folder's _sync_id, so it stops matching precreatedCalendarSelection and its
	 * events stay attached to the same _id. Otherwise a new calendar row is inserted through the
	 * sync-adapter URI.
	 */
	private boolean addCalendarFolderToNativeDB(Z7CalendarFolder calFolder, int calendarNativeId) {
		boolean success;
		ContentValues cv = createNewCalendarContentValues(calFolder);
        cv.put("_sync_id", Integer.valueOf(calendarNativeId));
        if (calFolder.getCalendarIsDefaultFolder() && hasPrecreatedCalendar()){
        	Z7Logger.d(TAG, "Updating precreated calendar to new default calendar: " + calFolder);
            Uri uri = ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, getPrecreatedCalendarId());
            success = (getContentResolver().update(uri, cv, null, null) > 0);
        }else{
        	Uri uri = getContentResolver().insert(addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), cv);
            success = (uri != null);
        }
        return success;
    }
    
    private boolean insertCalendarFolderRow(int localFolderId, Z7CalendarFolder calFolder, boolean canAddToNativeCalendar) {
        Uri uri = null;
        try {
            ContentValues cv = createCalendarFolderTableValues(localFolderId, calFolder, canAddToNativeCalendar);
            uri = getContentResolver().insert(Z7Content.CalendarFolders.CONTENT_URI, cv);
        } catch (IOException e) {
            Z7Logger.e(TAG, "Couldn't create local calendar folder table row", e);
        } catch (NotSupportedTypeException e) {
            Z7Logger.e(TAG, "Couldn't create local calendar folder table row", e);
        }
        return uri != null;
    }
    
    /**
     * No added_to_cal value is written here, so the pending state of the folder is kept.
     */
    private boolean updateCalendarFolderTable(int localFolderId, Z7CalendarFolder calendarFolder) {
        int numRowsUpdated = 0;
        try {
            ContentValues values = createCalendarFolderTableValues(localFolderId, calendarFolder);
            String selection = "local_id=" + localFolderId + " AND account_id=" + m_account.m_id;
            numRowsUpdated = getContentResolver().update(Z7Content.CalendarFolders.CONTENT_URI, values, selection, null);
        } catch (IOException e) {
            Z7Logger.e(TAG, "Couldn't update local calendar folder table row", e);
        } catch (NotSupportedTypeException e) {
            Z7Logger.e(TAG, "Couldn't update local calendar folder table row", e);
        }
        return numRowsUpdated > 0;
    }
    
    private void deleteCalendarFolderRow(int localFolderId) {
        String selection = "local_id=" + localFolderId + " AND account_id=" + m_account.m_id;
        getContentResolver().delete(Z7Content.CalendarFolders.CONTENT_URI, selection, null);
    }

    private ContentValues createCalendarFolderTableValues(int localFolderId, Z7CalendarFolder calendarFolder, boolean canAddToNativeCalendar) throws IOException, NotSupportedTypeException {
        ContentValues cv = createCalendarFolderTableValues(localFolderId, calendarFolder);
        cv.put("added_to_cal", Integer.valueOf(canAddToNativeCalendar ? 1 : 0));
        return cv;
    }

    private ContentValues createCalendarFolderTableValues(int localFolderId, Z7CalendarFolder calendarFolder) throws IOException, NotSupportedTypeException {
        ContentValues cv = new ContentValues();
        cv.put("sync_data", DataSerializer.serialize(calendarFolder));
        cv.put("account_id", Integer.valueOf(m_account.m_id));
        cv.put("is_default", Integer.valueOf(calendarFolder.getCalendarIsDefaultFolder() ? 1 : 0));
        cv.put("local_id", Integer.valueOf(localFolderId));
        return cv;
    }

    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier) {
        return deleteFolder(folderIdentifier.toNativeId());
    }

    /**
     * The table row is removed first in any case; the result is Z7_E_NOT_FOUND when no native
     * calendar matched, for example a folder still waiting to be added.
     */
    @Override
    public Z7Result deleteFolder(String id) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        } else {
            int calendarNativeId = Integer.parseInt(id);
            deleteCalendarFolderRow(calendarNativeId);
            String selection = syncableCalendarSelection(calendarNativeId);
            int numRowsRemoved = getContentResolver().delete(addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), 
                    selection, null);
            result = numRowsRemoved > 0 ? Z7Result.Z7_OK : Z7Result.Z7_E_NOT_FOUND;
        }
        return result;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier identifier, Z7Folder[] outItemData, Z7Folder templateFolderData) {
        Z7Logger.w(TAG, "Template folders not supported");
        return getFolder(identifier, outItemData);
    }
    
    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier identifier, Z7Folder[] outItemData) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        } else {
            int nativeId = Integer.parseInt(identifier.toNativeId());
            String selection = syncableCalendarSelection(nativeId);
            Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, CALENDAR_PROJECTION, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        Z7CalendarFolder cal = createCalendarFolderFromCursor(c);
                        outItemData[0] = cal;
                        return Z7Result.Z7_OK;
                    }
                } finally {
                    c.close();
                }
            }
            result = Z7Result.Z7_E_FAIL;
        }
        return result;
    }

    /**
     * An unknown access level throws IllegalArgumentException from mapAccessLevelFromDbToZ7.
     */
    private Z7CalendarFolder createCalendarFolderFromCursor(Cursor c) {
        Z7CalendarFolder cal = new Z7CalendarFolder();
        
        String author = c.getString(c.getColumnIndexOrThrow("ownerAccount"));
        ArrayList<String> l = new ArrayList<String>();
		l.add(author);
        cal.setAuthors(l);
        
        int nativeAccessLevel = c.getInt(c.getColumnIndexOrThrow("access_level"));
        cal.setCalendarAccessLevel(mapAccessLevelFromDbToZ7(nativeAccessLevel));
        
        int color = c.getInt(c.getColumnIndexOrThrow("color"));
        cal.setCalendarColor(mapCalendarColorFromDbToZ7(color));
        
        String name = c.getString(c.getColumnIndexOrThrow("name"));
        cal.setFolderName(name);
        
        String location = c.getString(c.getColumnIndexOrThrow("location"));
        cal.setLocation(location);
        
        String timeZone = c.getString(c.getColumnIndexOrThrow("timezone"));
        cal.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(timeZone)));
        
        return cal;
    }    
    
    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier identifier, Z7Folder data, Z7SyncFolderIdentifier[] parentIdentifier, 
            Z7SyncFolderIdentifier[] outIdentifier, Z7SyncItemChangeKey[] outChangeKey) {
        return updateFolder(identifier.toNativeId(), data, parentIdentifier, outIdentifier, outChangeKey);
    }

    /**
     * The table is updated before the provider; when the provider update changes no row the table
     * already holds the new data and the result is Z7_E_FAIL.
     */
    @Override
    public Z7Result updateFolder(String id, Z7Folder data, Z7SyncFolderIdentifier[] parentIdentifier,
            Z7SyncFolderIdentifier[] outIdentifier, Z7SyncItemChangeKey[] outChangeKey) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        } else {        
            Z7CalendarFolder cal = new Z7CalendarFolder(data);
            int calendarNativeId = Integer.parseInt(id);
            boolean tableUpdated = updateCalendarFolderTable(calendarNativeId, cal);
            if (tableUpdated) {
                int numCalendarRowsUpdated = updateCalendarDB(calendarNativeId, cal);
                if (numCalendarRowsUpdated > 0) {
                    outIdentifier[0] = createCalendarFolderIdentifier(calendarNativeId);
                    outChangeKey[0] = new Z7CalendarFolderChangeKey(cal);            
                    return Z7Result.Z7_OK;
                } else {
                    Z7Logger.w(TAG, "Failed to update calendar " + data + " to " + Z7CalendarContent.Calendars.CONTENT_URI);
                }
            } else {
                Z7Logger.w(TAG, "Failed to update calendar " + data + " to " + Z7Content.CalendarFolders.CONTENT_URI);
            }
            result = Z7Result.Z7_E_FAIL;
        }
        return result;
    }

    private int updateCalendarDB(int calendarNativeId, Z7CalendarFolder calendarFolder) {
        ContentValues cv = createUpdatedCalendarContentValues(calendarFolder);
        // Throws Resources.NotFoundException when no calendar carries this native id.
        int _id = getCalendarIdFromNativeId(calendarNativeId);
        Uri uri = addSyncAdapterUriParameter(ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, _id));
        int numRowsUpdated = getContentResolver().update(uri, cv, null, null);
        return numRowsUpdated;
    }
	/**
	 * The row gets no _sync_id, which is what lets precreatedCalendarSelection find it later; the
	 * returned value is the new row's _id.
	 */
	private int createPrecreatedCalendar() {
		ContentValues calendarValues  = new ContentValues();
		calendarValues.putAll(createCalendarSyncFieldValues());
		String calOwner = getOwnerAccount();
		calendarValues.put("ownerAccount", calOwner);
		calendarValues.put("selected", Integer.valueOf(1));
		calendarValues.put("sync_events", Integer.valueOf(1));
		calendarValues.put("access_level", Integer.valueOf(700));	        	        
		
		Z7Account account = m_cache.getAccount();
		calendarValues.put("name", account.m_name);
		calendarValues.put("displayName", account.m_name);
		
		// The color comes from the account preferences, falling back to DEFAULT_CALENDAR_COLOR,
		// and is forced opaque.
		calendarValues.put("color", Integer.valueOf(makeColorOpaque(Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
				m_context.getContext(), m_account.m_id, m_account.getClientId()).getInt("calendar_default_color", DEFAULT_CALENDAR_COLOR))));

	    calendarValues.put("timezone", Time.getCurrentTimezone());
		
	    Uri uri = getContentResolver().insert(addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), calendarValues);
		Z7Logger.i(TAG, "New predefined calendar added:" + uri + " ID:" + uri.getLastPathSegment());
		
		return (int)ContentUris.parseId(uri);
	}

	private ContentValues createNewCalendarContentValues(Z7CalendarFolder source) {
        ContentValues cv = new ContentValues();
        cv.putAll(createCalendarSyncFieldValues());
        cv.putAll(createUpdatedCalendarContentValues(source));
        String calOwner = getOwnerAccount();
        // The first author becomes ownerAccount, falling back to the account's owner string.
        cv.put("ownerAccount", source.hasAuthors()? (String) source.getAuthors().get(0) : calOwner);
        cv.put("sync_events", Integer.valueOf(1));
        cv.put("selected", Integer.valueOf(1));
        cv.put("hidden", Integer.valueOf(0));
        return cv;
    }

	private String getOwnerAccount() {
		Z7Account account = m_cache.getAccount();
		// Falls back to the Android account name when the account has no email.
		String calOwner = account.m_email == null? mSyncAccount.name : account.m_email;
		return calOwner;
	}

	private ContentValues createCalendarSyncFieldValues() {
		ContentValues cv = new ContentValues();
		cv.put("_sync_account", mSyncAccount.name);
		cv.put("_sync_account_type", mSyncAccount.type);
		return cv;
	}

	/**
	 * Location, names and time zone are written only when present, while access level and color
	 * are written every time; a folder without a color gets the next color from the manager on
	 * each update.
	 */
	private ContentValues createUpdatedCalendarContentValues(Z7CalendarFolder source) {
        ContentValues cv = new ContentValues();
        if (source.hasLocation()) 
            cv.put("location", source.getLocation());
        
        // Update both NAME an DISPLAY_NAME fields
        if (source.hasFolderName()) 
            cv.put("displayName", source.getFolderName());
        if (source.hasFolderName()) 
            cv.put("name", source.getFolderName());
        
        if (source.hasTimeZone())
            cv.put("timezone", source.hasTimeZone() ? source.getTimeZone().getCurrentTimeZoneID() : Time.getCurrentTimezone());
        cv.put("access_level", Integer.valueOf(mapAccessLevelFromZ7ToDb(source.getCalendarAccessLevel())));
        int calColor;
        if (source.hasCalendarColor()) {
        	calColor = mapCalendarColorFromZ7ToDb(source.getCalendarColor());
        } else {
        	calColor = mapCalendarColorFromZ7ToDb(mCalendarColorManger.getNextCalendarColor());
        }
		cv.put("color", Integer.valueOf(calColor));
        return cv;
    }

	/**
	 * "#3366CC" decodes to 0x3366CC and is stored as 0xFF3366CC; a string Integer.decode rejects
	 * gives DEFAULT_CALENDAR_COLOR.
	 */
	private static int mapCalendarColorFromZ7ToDb(String color) {
		try {
			return makeColorOpaque(Integer.decode(color));
		} catch (NumberFormatException e) {
			return DEFAULT_CALENDAR_COLOR;
		}
	}

	/**
	 * ORs in full alpha, so 0x3366CC becomes 0xFF3366CC.
	 */
	private static int makeColorOpaque(int rgb) {
		// Make sure alpha is 0xFF before saving to calendar db
		return rgb | 0xFF000000;
	}

	private static String mapCalendarColorFromDbToZ7(int calendarColor) {
		// Drops alpha and does not pad: 0xFF3366CC gives "#3366cc" and 0xFF0000FF gives "#ff",
		// which Integer.decode turns back into 0xFF.
		return "#" + Integer.toHexString(calendarColor & 0x00FFFFFF);
	}

	/**
	 * Z7 levels 0 to 8 map to provider levels 0 to 800, with 1 and 2 crossed (200 and 100) and 8
	 * at 500; mapAccessLevelFromDbToZ7 is the exact inverse, and both throw
	 * IllegalArgumentException on unknown values.
	 */
	private static int mapAccessLevelFromZ7ToDb(int calendarAccessLevel) {
		switch (calendarAccessLevel) {
		case 0:
			return 0;
		case 1:
			return 200;
		case 2:
			return 100;
		case 3:
			return 300;
		case 4:
			return 400;
		case 5:
			return 600;
		case 6:
			return 700;
		case 7:
			return 800;
		case 8:
			return 500;
		default:
			throw new IllegalArgumentException("Unknown z7 calendar access level: " + calendarAccessLevel);
		}
	}

	private static int mapAccessLevelFromDbToZ7(int dbCalendarAccessLevel) {
		switch (dbCalendarAccessLevel) {
		case 0:
			return 0;
		case 100:
			return 2;
		case 200:
			return 1;
		case 300:
			return 3;
		case 400:
			return 4;
		case 500:
			return 8;
		case 600:
			return 5;
		case 700:
			return 6;
		case 800:
			return 7;
		default:
			throw new IllegalArgumentException("Unknown db calendar access level: " + dbCalendarAccessLevel);
		}
	}

	private void deletePrecreatedCalendar() {
		String selection = precreatedCalendarSelection();

		getContentResolver().delete(Z7CalendarContent.Calendars.CONTENT_URI, selection, null);

		mPrecreatedCalendarId = -1;
	}

	/**
	 * True only when the organizer's email equals the account email, compared case-sensitively,
	 * and the appointment has at least one attendee.
	 */
	boolean userIsOrganizer(Z7Appointment appointment) {
		if(appointment.getOrganizer() == null)
			return false;
		if(m_account.m_email != null && m_account.m_email.equals(appointment.getOrganizer().getEmailAddress()))
			return appointment.getNumberOfAttendees() > 0;
		return false;
	}

	public Z7Result updateMeetingToCalendar(int action, Z7Appointment app) {
		// The response is reported first, before any calendar lookup.
		getAccount().getReportFactory().createCalendarReport().respondMeetingRequest(action);
		int existingEventId = getExistingEventByMeetingId(app.getGlobalMeetingId());
		if(existingEventId <= 0) {
			Z7Logger.w(TAG,"Responding to meeting without corresponding calendar entry; globalId:" + app.getGlobalMeetingId());
		}
		Z7Appointment exception = app.getException(0);
		Z7Appointment completeAppointment = null;
		Z7SyncItemIdentifier identifier;
		Z7CalendarFolderIdentifier calendarFolderIdentifier = null;

		// Action 4, and action 6 on an existing event, take the removal branches below; every
		// other action writes the response into the event.
		if (action != 4 && (action != 6 || existingEventId <= 0)) {
			Z7Appointment tmp = exception == null ? app : exception;
			// Action 5 sets status 1 and meeting status 5, other actions status 0 and meeting
			// status 3; the change goes to the exception when one is given.
			if (action == 5) {
				tmp.setStatus(1);
				tmp.setMeetingStatus(5);
			} else {
				tmp.setStatus(0);
				tmp.setMeetingStatus(3);        			
			}
			updateSelfAttendanceStatusInAppointment(action, tmp);

			if(existingEventId > 0) {
				completeAppointment = getEvent(existingEventId);
				if (exception == null) {
					// An existing event takes the incoming values; an incoming exception updates
					// the matching stored exception or is appended.
					completeAppointment.applyUpdates(app);
				} else {
					int eIndex = completeAppointment.getExceptionIndex(exception.getRecurrenceId());
					if (eIndex >= 0) {
						completeAppointment.getException(eIndex).applyUpdates(exception);
					} else {
						completeAppointment.addException(exception);
					}
				}
			} else {
				completeAppointment = app;
			}
		} else if (exception == null) {
			// Non recurring meeting: delete the calendar entry
			Uri uri = Uri.withAppendedPath(
					Z7CalendarContent.Events.CONTENT_URI, 
					Integer.toString(existingEventId));
			getContentResolver().delete(uri, null, null);
		} else if (action == 6) {
			completeAppointment = getEvent(existingEventId);
			completeAppointment.addDeletedOccurrence(exception.getRecurrenceId());
			completeAppointment.deleteException(exception.getRecurrenceId());
		}

		// Now update the item to android calendar
		if(completeAppointment != null) {
			identifier = null;
			Z7SyncItemChangeKey[] newChangeKey = new Z7SyncItemChangeKey[1];
			// An existing event is updated in place through updateItem with the sync id and
			// calendar read from its row; otherwise it is added to the default calendar, or to the
			// precreated one when there is no default folder identifier.
			if (existingEventId > 0) {
				Cursor cursor = null;
				try {
					Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(existingEventId));
					cursor = getContentResolver().query(uri, new String[] { "_sync_id", "calendar_id"}, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int syncId = Integer.parseInt(cursor.getString(0));
						int calendarNativeId = getNativeIdFromCalendarId(cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id")));
						identifier = new SDSyncItemIdentifier(syncId, calendarNativeId, -1, (short) 257, m_accountId);
						calendarFolderIdentifier = createCalendarFolderIdentifier(calendarNativeId);
						updateItem(calendarFolderIdentifier, identifier, completeAppointment, null, null, newChangeKey);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				} 
			} else {
				calendarFolderIdentifier = getDefaultCalendarFolderIdentifier();
				Z7SyncItemIdentifier[] newIdentifier = new Z7SyncItemIdentifier[1];
				addItem(calendarFolderIdentifier, completeAppointment, newIdentifier, newChangeKey);
				identifier = newIdentifier[0];
			}

			completeAppointment.setCompleteObject();
			
			//If EAS->Lets change meeting request status to response sent
			if(m_account.isEASScope()) {
                byte[] globalMeetingId = completeAppointment.getGlobalMeetingId();
                if (globalMeetingId != null) {
                    IMeetingRequestMapDAO meetingRequestDao = ((EASAccount)m_account).getEasAccountPreferences().getMeetingRequestMapper();
                    MeetingRequestMapItem meetingRequest = meetingRequestDao.findById(new String(globalMeetingId));
                    if (meetingRequest != null) {
                        if(meetingRequest.getStatus() == MeetingRequestMapItem.MeetingRequestStatus.USER_RESPONSE_REQUIRED) {
                            meetingRequest.setStatus(MeetingRequestMapItem.MeetingRequestStatus.SERVER_RESPONSE_PENDING);
                            meetingRequestDao.update(meetingRequest);
                        }	
                    }
                }
			}

            Z7SyncContentHandler sh = getAccount().getSyncContentHandler((short) 257);
            // The result is reported as a change, even when addItem just created the event.
            sh.itemChanged(calendarFolderIdentifier, identifier, newChangeKey[0], null, completeAppointment, 0);

		}

		return Z7Result.Z7_OK;
	}

	/**
	 * Actions 3, 4 and 5 set the user's own status to 1, 2 and 3; createAttendees later swaps 3 to
	 * 4 when writing it.
	 */
	private void updateSelfAttendanceStatusInAppointment(int action, Z7Appointment app) {
		Z7MeetingParticipant par = getSelfFromParticipants(app);
		if (par != null) {
			switch (action) {
			case 3:
				par.setStatus(1);
				break;
			case 4:
				par.setStatus(2);
				break;
			case 5:
				par.setStatus(3);
				break;
			}
			app.updateAttendee(par);
		}
	}

	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier itemId, boolean soft) {
		return deleteItem(folderId, itemId);
	}

	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderId, String id, boolean soft) {
		return deleteItem(folderId, id);
	}

	/**
	 * Deletes by string identifier are not supported by this store.
	 */
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
			String identifier) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier,
			String identifier, Z7SyncItemData itemData,
			Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result getMapItem(String identifier, Z7SyncMapItem[] outItemData) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	protected void onAccountPairedWithAccountManager(Account account) {
		// Taken under lock so initialize and addFolder see either the old or the new account,
		// never a change in the middle.
		synchronized (lock) {
			mSyncAccount = account;
		}
		super.onAccountPairedWithAccountManager(account);
	}

	/**
	 * Pending folders are written and observers registered only once native writes are allowed.
	 */
	public void integrateToNativeCalendar() {
		if (canAddToNativeCalendar()) {
			addPendingCalendars();
			registerCalendarContentObserversIfNeeded();
		}
	}

	// Adds calendar folders not yet present in the native calendar
	private void addPendingCalendars() {
		Map<Integer, Z7CalendarFolder> pendingFolders = getPendingFoldersFromDB();
		// Each successful add clears that folder's pending flag; failures stay pending for the
		// next call.
		for (Integer nativeId : pendingFolders.keySet()) {
			boolean added = addCalendarFolderToNativeDB(pendingFolders.get(nativeId), nativeId);
			if (added) {
				clearPendingFlag(nativeId);
			}
		}
	}

	/**
	 * Uses selection arguments for the account id; an exception while reading ends the loop and
	 * returns the folders read so far.
	 */
	private Map<Integer, Z7CalendarFolder> getPendingFoldersFromDB() {
		Map<Integer, Z7CalendarFolder> returnableMap = new HashMap<Integer, Z7CalendarFolder>();
		Uri uri = Z7Content.CalendarFolders.CONTENT_URI;
		String selection = "account_id=? AND added_to_cal=0";
		String[] selectionArgs = { Integer.toString(m_accountId) };
		String[] projection = { "local_id", "sync_data" };
		Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					Z7CalendarFolder folder = new Z7CalendarFolder((IntArrayMap) DataSerializer.deSerialize(c.getBlob(c.getColumnIndexOrThrow("sync_data"))));
					int localId = c.getInt(c.getColumnIndexOrThrow("local_id"));
					returnableMap.put(localId, folder);
				}
			} catch (Exception e) {
				Z7Logger.w(TAG, "Failed reading pending calendarfolders", e);
			} finally {
				c.close();
			}
		}
		return returnableMap;
	}

	private void clearPendingFlag(int nativeId) {
		Uri uri = Z7Content.CalendarFolders.CONTENT_URI;
		// Matches only rows still pending, so calling it twice changes nothing the second time.
		String selection = "local_id=? AND added_to_cal=0";
		String[] selectionArgs = { Integer.toString(nativeId) };
		ContentValues values = new ContentValues();
		values.put("added_to_cal", Integer.valueOf(1));
		getContentResolver().update(uri, values, selection, selectionArgs);
	}
	    
    /**
     * Native id 0 and accounts without multi-calendar support both resolve to the precreated
     * calendar; otherwise a missing calendar throws Resources.NotFoundException.
     */
    private int getCalendarIdFromNativeId(int nativeId) {
        if (nativeId == 0){
            return getPrecreatedCalendarId();            
        }
        
        if (accountSupportsMultiCalendarSync()){
            String selection = syncableCalendarSelection(nativeId);
            Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, new String[]{"_id"}, selection, null, null);  
            if (c != null){     
                try {
                    if (c.moveToFirst()){
                        return c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
            throw new Resources.NotFoundException("Calendar with native id " + nativeId + " not found");
        }
        return getPrecreatedCalendarId();
    }

    /**
     * @param calendarId
     * @return 0 without multi-calendar support, otherwise the calendar's <code>_sync_id</code> value
     */
    private int getNativeIdFromCalendarId(int calendarId) {
        // Without multi-calendar support every event belongs to folder 0; with it, a missing
        // calendar row throws Resources.NotFoundException.
        if (accountSupportsMultiCalendarSync()) {
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, calendarId),
                    new String[]{"_sync_id"}, null, null, null);  
            if (c != null) {     
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
            throw new Resources.NotFoundException("Calendar with calendar id " + calendarId + " not found");          
        }
        return 0;
    }
    
    private boolean hasPrecreatedCalendar() {
        // Asks the provider rather than the cached id, so it reflects rows created or removed
        // since the cache was filled.
        String selection = precreatedCalendarSelection();   
        Cursor cursor = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, 
                new String[] { "_id" },
                selection, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The id is Base64-encoded the same way updateMeetingIdData stores it and matched on the
     * extended property value; the first event_id is returned, or 0 when none matches.
     */
    private int getExistingEventByMeetingId(byte[] meetingID) {
        int id = 0;
        String idString = new String(Base64.encode(meetingID));
        String where = "value=\"" + idString + "\" and name=\"" + Z7_MEETING_ID_PROPERTY_NAME + "\"";
        Cursor cursor = getContentResolver().query(Z7CalendarContent.ExtendedProperties.CONTENT_URI,
                new String[] { "event_id" }, where, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

	@Override
	public void updateFolderSyncModes() {
		super.updateFolderSyncModes();

		// The modes are passed on with false, where handleCalendarChanges passes true.
		Map<Z7CalendarFolderIdentifier, Boolean> calendarSyncModes = getCalendarSyncModes();
        m_account.updateCalendarFolderSyncMode(calendarSyncModes, false);
	}

    /**
     * Covers every calendar of the account, the precreated one included; without multi-calendar
     * support all keys are null, so the map ends with one entry holding the last calendar's mode.
     */
    private Map<Z7CalendarFolderIdentifier, Boolean> getCalendarSyncModes() {
        Map<Z7CalendarFolderIdentifier, Boolean> calendarSyncModes = new HashMap<Z7CalendarFolderIdentifier, Boolean>();
        Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, 
                CALENDAR_PROJECTION, syncAccountSelection(),
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    fillCalendarSyncModeFromCursor(c, calendarSyncModes);
                }
            } finally {
                c.close();
            }
        }
        return calendarSyncModes;
    }

}
