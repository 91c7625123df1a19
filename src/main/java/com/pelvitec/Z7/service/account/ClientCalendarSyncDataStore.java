/*
 * Keeps an Android calendar content provider in step with a sync engine for one Android account.
 * Calls such as addItem, updateItem and removeItem write event, reminder, attendee and
 * extended-property rows. handleEventChanges reads back rows the user changed and hands them to
 * the SyncService inside one transaction. Calendar folders are kept twice: as serialized rows in
 * the CalendarFolders table, and as provider calendars whose _sync_id equals the folder's
 * local_id; handleCalendarChanges diffs the two. syncCalendars registers the content observers
 * once the account is ready, and the pending flags let only one handler task of each kind be
 * outstanding from the schedule and queue calls.
 */
package com.pelvitec.Z7.service.account;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.codec.Base64;
import com.pelvitec.Z7.common.contract.CalendarFolders;
import com.pelvitec.Z7.service.calendar.CalendarColorCycler;
import com.pelvitec.Z7.service.calendar2.Attendees;
import com.pelvitec.Z7.service.calendar2.CalendarProvider;
import com.pelvitec.Z7.service.calendar2.Calendars;
import com.pelvitec.Z7.service.calendar2.Events;
import com.pelvitec.Z7.service.calendar2.ExtendedProperties;
import com.pelvitec.Z7.service.calendar2.Reminders;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.contact.MeetingResponse;
import com.pelvitec.Z7.service.eas.contact.MeetingResponseState;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.sync.CalendarChangeKey;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.NamedItem;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncKeyInfo;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncPreferences;
import com.pelvitec.sync.Z7RecurrenceRule;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.Z7CalendarFolder;
import com.pelvitec.sync.TextItem;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;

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

public class ClientCalendarSyncDataStore extends SyncDataStore {

	public static final String AUTHORITY = CalendarProvider.authority;
	

	/**
	 * Supplies the next color for folders that arrive without one; both fillCalendarDefaults and
	 * folderDisplayValues draw from it, so each call advances the cycle.
	 */
	private CalendarColorCycler changeQueue;
	/**
	 * Android account whose name and type scope every provider query through accountSelection and
	 * accountSelectionQualified; setAccount replaces it under lock, and isSyncReady treats null as
	 * not ready.
	 */
	private Account account;
	/**
	 * Passed to both the events and the attendees URI by registerObservers, so edits to either
	 * kind of row reach the same observer.
	 */
	private ContentObserver eventObserver;
	private ContentObserver calendarObserver;
	/**
	 * Set when a HANDLE_EVENT_CHANGES task is scheduled or queued, and cleared as the first step
	 * of handleEventChanges; while it is true, further schedule or queue calls add no task, and
	 * the pending task picks up their rows anyway.
	 */
	private boolean eventChangePending = false;
	/**
	 * Same role as eventChangePending for HANDLE_CALENDAR_CHANGES tasks; handleCalendarChanges
	 * clears it before doing any work.
	 */
	private boolean calendarChangePending = false;
	/**
	 * Guards registerObservers, so repeated syncCalendars or stop calls register each observer
	 * once.
	 */
	private boolean observersRegistered = false;
	/**
	 * Serializes stop, addFolder and setAccount, so the account checked by isSyncReady cannot
	 * change while a folder row and its calendar are being inserted.
	 */
	private Object lock = new Object();

	/**
	 * Provider _id of the single default calendar; -1 means not looked up yet, and a failed lookup
	 * leaves it at -1 so getDefaultCalendarId queries again on the next call.
	 */
	private int cachedDefaultCalendarId = -1;
	/**
	 * Columns read by readFolder and putCalendarSync; readFolder needs ownerAccount, access_level,
	 * color, name, location and timezone, while putCalendarSync needs _sync_id and sync_events, so
	 * removing any of these breaks getColumnIndexOrThrow.
	 */
	private static final String[] SYNC_PROJECTION = new String[] {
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
			"_sync_version"
	};

	/**
	 * The account is copied once here from the data source; both observers receive this store and
	 * the context's message handler.
	 */
	public ClientCalendarSyncDataStore(ClientContext context, AccountDataCache dataSource) {
		super(context, dataSource, (short) 257);
		account = dataSource.getAccount().getAccount();
		eventObserver = new SyncContentObserver(this, context.getMessageHandler());
		calendarObserver = new RefreshContentObserver(this, context.getMessageHandler());
		changeQueue = context.getCalendarColorCycler();
	}

	/**
	 * Every provider read and write in this class goes through this resolver.
	 */
	protected ContentResolver getContentResolver() {
		return syncSession.getContext().getContentResolver();
	}

	
	/**
	 * Keeps a per-folder counter in client preferences, increments it and commits before
	 * returning, so values stay unique across restarts; synchronized so two threads never get the
	 * same number. Example: stored 41 returns 42 and stores 42. Event sync ids and calendar folder
	 * local ids both come from this one sequence.
	 */
	protected synchronized int nextLocalCalendarId() {
		Z7Preferences prefs = PreferencesFactory.getClientPreferences(syncSession.getContext(), getFolder().getSourceId());
		int counter = prefs.getInt("local_calendar_id_counter", 0) + 1;
		prefs.edit().putInt("local_calendar_id_counter", counter).commit();
		return counter;
	}
	
	/**
	 * Schedule a task to send event changes to the server after a delay.
	 */
	final void scheduleEventChanges() {
		// The pending check makes a second call before the task runs a no-op; the 10000 ms delay
		// lets a burst of provider notifications collapse into one handleEventChanges run.
		if (!this.eventChangePending) {
			this.eventChangePending = true;
			SDTask syncTask = new SDTask(SdTaskType.HANDLE_EVENT_CHANGES, getFolder());
			syncTask.setFlags(0);
			getFolder().getSession().getTaskManager().schedule(syncTask, 10000L);
		}
	}

	/**
	 * Schedule a task to send calendar changes to the server after a delay.
	 */
	final void scheduleCalendarChanges() {
		// Same coalescing as scheduleEventChanges, with the same 10000 ms delay, for
		// handleCalendarChanges.
		if (!this.calendarChangePending) {
			this.calendarChangePending = true;
			SDTask syncTask = new SDTask(SdTaskType.HANDLE_CALENDAR_CHANGES, getFolder());
			syncTask.setFlags(0);
			getFolder().getSession().getTaskManager().schedule(syncTask, 10000L);
		}
	}
	
	/**
	 * Queue a task to send event changes to the server.
	 */
	public void queueEventChanges() {
		// Uses enqueue instead of a delayed schedule, but shares the pending flag; if a delayed
		// task is already waiting, this call neither adds a task nor brings the waiting one
		// forward.
		if (!this.eventChangePending) {
			this.eventChangePending = true;
			SDTask syncTask = new SDTask(SdTaskType.HANDLE_EVENT_CHANGES, getFolder());
			syncTask.setFlags(0);
			getFolder().getSession().getTaskManager().enqueue(syncTask);
		}
	}

	/**
	 * Queue a task to send calendar changes to the server.
	 */
	public void refreshCalendar() {
		// Immediate counterpart of scheduleCalendarChanges, sharing calendarChangePending with it.
		if (!this.calendarChangePending) {
			this.calendarChangePending = true;
			SDTask syncTask = new SDTask(SdTaskType.HANDLE_CALENDAR_CHANGES, getFolder());
			syncTask.setFlags(0);
			getFolder().getSession().getTaskManager().enqueue(syncTask);
		}
	}

	@Override
	public void onFlush() {
		// Unregisters both observers; observersRegistered stays as it was.
		getContentResolver().unregisterContentObserver(eventObserver);
		getContentResolver().unregisterContentObserver(calendarObserver);
	}
	
	@Override
	public void stop() {
		// Under the lock so setAccount cannot swap the account mid-check; when ready, pending
		// calendars are pushed to the provider before the superclass stops.
		synchronized (lock) {
			if (isSyncReady()) {
				syncCalendars();
			}
		}
		
		super.stop();
	}
	
	private void registerObservers() {
		// The calendar observer watches the calendars URI; the event observer watches events and
		// attendees; true asks for notifications on descendant URIs as well, so single-row URIs
		// are covered.
		if(!observersRegistered) {
			getContentResolver().registerContentObserver(Calendars.calendarsUri, true, calendarObserver);
			getContentResolver().registerContentObserver(Events.eventsUri, true, eventObserver);
			getContentResolver().registerContentObserver(Attendees.attendeesUri, true, eventObserver);
			observersRegistered = true;
		}
	}

	/**
	 * Matches this account's rows by quoting the account name and type straight into the SQL, for
	 * example (_sync_account="me@host" AND _sync_account_type="type").
	 */
	private String accountSelection() {
		return "(_sync_account=\"" + account.name + "\" AND _sync_account_type=\"" + account.type + "\")";
	}

	/**
	 * Same filter with columns passed through qualifyColumn; it is used on event queries, where
	 * providers before SDK 8 need the Events. prefix.
	 */
	private String accountSelectionQualified() {
		return "(" + qualifyColumn("_sync_account") + "=\"" + account.name + "\" AND " + qualifyColumn("_sync_account_type") + "=\"" + account.type
				+ "\")";
	}
	
	/**
	 * Calendars of this account with no sync id (null or 0); createDefaultCalendar writes no
	 * _sync_id while insertCalendar writes the folder local id, so in practice this picks out the
	 * default calendar.
	 */
	private String unsyncedCalendarSelection() {
		return "(" + accountSelection() + " AND (_sync_id is null OR _sync_id=0) )";
	}

	/**
	 * Picks the provider calendar tied to folder local id id, because insertCalendar stores that
	 * local id as the calendar's _sync_id.
	 */
	private String calendarSelectionById(int id) {
		return "(" + accountSelection() + " AND (_sync_id=" + id + ") )";
	}

	public void ensureDefaultCalendar() {
		// Only in single-calendar mode; when the default calendar is created here its provider _id
		// is cached at once, skipping the lookup query.
		if (!isMultiCalendarSupported() && !hasDefaultCalendar()) {
			cachedDefaultCalendarId = createDefaultCalendar();
		}
	}

	private int getDefaultCalendarId() {
		// A cached id short-circuits the query; otherwise the first unsynced calendar is taken,
		// and -1 is returned when there is none.
		if (cachedDefaultCalendarId != -1) {
			return cachedDefaultCalendarId;
		}
		String selection = unsyncedCalendarSelection();
		Cursor cursor = getContentResolver().query(Calendars.calendarsUri, new String[] { "_id" }, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					cachedDefaultCalendarId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				}
			} finally {
				cursor.close();
			}
		}
		return cachedDefaultCalendarId;
	}

	/**
	 * Find the default calendar folder. Used as the target when a new
	 * appointment is created for a meeting response.
	 */
	private CalendarFolderIdentifier findDefaultCalendar() {
		if (!isMultiCalendarSupported()) {
			return null;
		}
		// First choice is the CalendarFolders row flagged is_default; its local_id becomes the
		// handle.
		String selection = "is_default=1 AND account_id=" + accountId;
		Cursor cursor = getContentResolver().query(CalendarFolders.calendarFoldersUri, new String[] { "local_id" }, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return createCalendarHandle(cursor.getInt(cursor.getColumnIndexOrThrow("local_id")));
				}
			} finally {
				cursor.close();
			}
		}

		Z7Logger.w("Z7ClientCalendarSyncDataStore", "No default calendar set, searching for first calendar where owner is current account");

		// Fallback: the first calendar of this account with provider access level 700, the value
		// toServerAccessLevel gives z7 level 6 and createDefaultCalendar writes; its _sync_id is
		// the folder local id used for the handle.
		selection = accountSelection() + " AND access_level=700";
		cursor = getContentResolver().query(Calendars.calendarsUri, new String[] { "_sync_id" }, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return createCalendarHandle(cursor.getInt(cursor.getColumnIndexOrThrow("_sync_id")));
				}
			} finally {
				cursor.close();
			}
		}

		Z7Logger.w("Z7ClientCalendarSyncDataStore", "No default calendar found for account " + accountId);
		return null;
	}

	@Override
	Result resolveState() {

		Result result = Result.NONE;
		try {

			// Deletes every calendar of this account through the sync-adapter URI; any exception
			// turns the result into ERROR, while deleting zero rows still returns NONE.
			int eDel = getContentResolver().delete(withSyncAdapterFlag(Calendars.calendarsUri), accountSelection(), null);
			Z7Logger.i("Z7ClientCalendarSyncDataStore", "deleteDataStore ok :" + eDel);

		}
		catch (Exception e) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", e.getMessage(), e);
			result = Result.ERROR;
		}

		return result;

	}

	@Override
	public Result addItem(SyncItem item, SyncItemData data, ItemKey[] addedFlag, ChangeKeySerializer[] idn) {
		// In single-calendar mode the default calendar must exist before resolveCalendarId or
		// getDefaultCalendarId can return a real _id.
		if (!isMultiCalendarSupported()) {
			ensureDefaultCalendar();
		}

		int folderId = 0;
		if (item != null) {
			// The item key is the folder local id; a key of "0" falls back to the default calendar
			// inside resolveCalendarId, and a non-numeric key throws NumberFormatException.
			folderId = Integer.parseInt(item.getKey());
		}
		
		int calendarId = item != null ? resolveCalendarId(folderId): getDefaultCalendarId();
		// The counter value becomes both the row's _sync_id string and the numeric id in the
		// returned key, so later calls can find the event by that string.
		int eventId = nextLocalCalendarId();
		CalendarItem event = new CalendarItem(data);
		String syncId = Integer.toString(eventId);
		
		saveEvent(event, calendarId, syncId);
		// saveEvent logs and swallows its own failures, so the stored row is looked up again; no
		// row with this sync id means the add failed.
		if (findEventIdBySyncId(syncId) == 0) {
			return Result.ERROR;
		}

		// Callers must pass arrays of length at least one; the key carries the new event id and
		// the folder id the item came with.
		addedFlag[0] = new SyncItemIdentifier(eventId, folderId, -1, (short) 257, accountId);
		idn[0] = createChangeKey(event);

		return Result.NONE;
		
	}

	/**
	 * Store the event with its reminder, attendees and extra data, then its
	 * child events.
	 * 
	 * @param event
	 * @param calendarId
	 * @param syncId
	 */
	private void saveEvent(CalendarItem event, int calendarId, String syncId) {
		try {
            // buildEventValues is run first because it normalizes all-day times and may add
            // cancelled child entries for deleted dates, which saveChildEvents stores below.
            final ContentValues values = buildEventValues(event, calendarId, syncId);
			final Uri addedUri = getContentResolver().insert(Events.eventsUri, values);
			if (addedUri == null) {
				throw new Exception("ContentResolver.insert() method returned null");
			}
			Z7Logger.v("Z7ClientCalendarSyncDataStore", "New Calendar Event added:" + addedUri + " DATA:" + addedUri.getLastPathSegment());

			// Reminders, attendees and extras all reference the event by the provider _id taken
			// from the last path segment of the inserted URI, so they can only be written after
			// the insert.
			int localId = Integer.parseInt(addedUri.getLastPathSegment());

			insertReminder(event, localId);
			saveAttendees(event, localId);
			serializeExtras(event, localId);

			// Clearing the dirty flag after the dependent rows are written keeps
			// handleEventChanges from sending this server-supplied event straight back.
			markSynced(addedUri, null);
			// Children carry a sync time, so buildEventValues writes the parent's syncId into
			// their originalEvent column instead of _sync_id.
			saveChildEvents(event, calendarId, syncId);

			if (event.hasColor()) {
				// Recolors the unsynced default calendar only; calendarId is used for logging in
				// updateCalendarColor.
				updateCalendarColor(event.getColor(), calendarId);
			}
		}
		catch (Exception ex) {
			// Any failure is only logged; addItem then checks whether the event row was stored.
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Cannot save calendar event", ex);
		}
	}

	/**
	 * With desiredSyncId the row is also claimed for this account and given that sync id, which
	 * handleEventChanges uses for newly created local events; with null only the dirty flag is
	 * cleared.
	 */
	private void markSynced(Uri eventUri, String desiredSyncId) {

		ContentValues values = new ContentValues();
		values.put("_sync_dirty", 0);

		if (desiredSyncId != null) {
			values.put("_sync_account", account.name);
			values.put("_sync_account_type", account.type);
			values.put("_sync_id", desiredSyncId);
		}

		// Use the "sync adapter" Uri so the row is not marked dirty again.
		eventUri = withSyncAdapterFlag(eventUri);
		getContentResolver().update(eventUri, values, null, null);
	}

	/**
	 * Appends caller_is_syncadapter=1, so a URI ending in /events/5 becomes
	 * /events/5?caller_is_syncadapter=1; existing query parameters are kept.
	 */
	public static Uri withSyncAdapterFlag(Uri uri) {
		uri = uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "1").build();
		return uri;
	}

	private void saveChildEvents(CalendarItem event, int calendarId, String syncId) {
		// Each child is a FeedEntry wrapped in a CalendarItem and saved through saveEvent under
		// the parent's calendar and sync id; saveEvent saves a child's own children the same way.
		ArrayList events = event.getChildList();
		if (events != null) {
			int count = events.size();
			for (int i = 0; i < count; i++) {
				FeedEntry child = (FeedEntry) events.get(i);
				CalendarItem childEvent = new CalendarItem(child);
				saveEvent(childEvent, calendarId, syncId);
			}
		}
	}

	private void saveAttendees(CalendarItem event, int localId) {
		Vector<SyncKeyInfo> atts = new Vector<SyncKeyInfo>();
		// The organizer goes first, then each attendee not already present by equals, so an
		// organizer also listed as attendee is stored once; null entries are skipped below.
		atts.add(event.getOrganizerInfo());

		int count = event.getAttendeeCount();

		for (int i = 0; i < count; i++) {
			if (!atts.contains(event.getAttendee(i))) atts.add(event.getAttendee(i));
		}

		count = atts.size();

		for (int i = 0; i < count; i++) {
			SyncKeyInfo att = atts.get(i);
			if (att != null) {
				ContentValues values = new ContentValues();

				values.put("event_id", localId);
				values.put("attendeeName", att.getName());
				values.put("attendeeEmail", att.getEmail());
				int myStatus = att.getStatus();
				// Statuses 3 and 4 are swapped between the two scales and others pass through;
				// loadAttendees applies the same swap, so a value survives a save and reload
				// unchanged.
				switch (myStatus) {
					case 3:
						myStatus = 4;
						break;
					case 4:
						myStatus = 3;
						break;
					default:
						break;
				}
				values.put("attendeeStatus", myStatus);
				values.put("attendeeRelationship", 1);
				// Organizer
				if (att.getRole().intValue() == 0) {
					values.put("attendeeRelationship", 2);
					values.put("attendeeStatus", 1);
				}
		        // Role 2 is stored as attendeeType 2 and every other role as 1; loadAttendees maps
		        // type 2 back to role 2 and anything else to role 1.
		        if (att.getRole().intValue() == 2) {
		            values.put("attendeeType", 2);
		        } else {
		            values.put("attendeeType", 1);
		        }
				getContentResolver().insert(Attendees.attendeesUri, values);
			}
		}

	}

	private void serializeExtras(CalendarItem event, int localId) {
		try {
			// A fresh item is filled only with the event's timezone rules, so the extra stays
			// empty, and is not written, for events without rules; loadEvent copies it back only
			// for timed events.
			CalendarItem data = new CalendarItem();
			if (event.hasTimezone()) {
				data.setTimezone(event.getTimezoneRules());
			}
			
			// For events organized by this account with attendees, the attendee list is stored so
			// handleEventChanges can diff it on the next local edit.
			if (isLegacyOrganizer(event)) {
				saveMetadata(localId, event);
			}

			if (!data.isEmpty()) {
				insertExtraObject(localId, "com.valrevio.Z7.unsupported", data);
			}
			
			// Only the master event, which has no sync time, stores the meeting id;
			// findEventIdByMeetingId relies on this row to find the event later.
			if (event.hasUid() && !event.hasSyncTime()) {
				saveMeetingId(localId, event);
			}
		}
		catch (Exception ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Serialize error " + ex);
		}

	}

	private void saveMetadata(int localId, CalendarItem event) {
		// The attendee list goes into slot 0, which handleEventChanges reads back through
		// getList(0).
		FeedEntry feedEntry = new FeedEntry();
		feedEntry.setValue(0, event.getList(Z7Base.ATTENDEES));
		saveExtraObject(localId, "com.valrevio.Z7.metadata", feedEntry);
	}

	private void saveMeetingId(int localId, CalendarItem event) {
		// Stores the raw meeting id bytes; updateExtra Base64-encodes them, matching the encoding
		// findEventIdByMeetingId searches for.
		updateExtra(localId, "com.valrevio.Z7.meetingId", event.getMeetingId());
	}

	private void saveExtraObject(int localId, String name, Object o) {
		try {
			if (o != null) {
				// Serialization errors are logged and nothing is written, so the earlier value of
				// this extra stays in place.
				byte[] data = DataSerializer.serialize(o);
				updateExtra(localId, name, data);
			}
		}
		catch (Exception ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Serialize error " + ex);
		}
	}

	private void updateExtra(int localId, String name, byte[] data) {
		Uri extraUri = null;
		// Looks up an existing extended property by event _id and name; the first match is
		// rewritten, so repeated saves of the same name do not add rows.
		String selection = "event_id=" + localId + " and name=\"" + name + "\"";
		Cursor cursor = getContentResolver().query(ExtendedProperties.extendedPropertiesUri, new String[] { "_id" }, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					extraUri = Uri.withAppendedPath(ExtendedProperties.extendedPropertiesUri, cursor.getString(0));
				}
			} finally {
				cursor.close();
			}

		}

		if (extraUri != null) {
			// update
			try {
				// Values are stored as Base64 text. findEventIdByMeetingId compares against
				// the same encoding, so both sides must keep using it.
				String js = new String(Base64.encode(data));
				ContentValues values = new ContentValues();
				values.put("value", js);
				getContentResolver().update(extraUri, values, null, null);
			}
			catch (Exception ex) {
				Z7Logger.e("Z7ClientCalendarSyncDataStore", "Serialize error " + ex);
			}
		}
		else {
			insertExtra(localId, name, data);
		}
	}

	private void insertExtraObject(int localId, String name, Object o) {
		// Always inserts, unlike saveExtraObject; it is used for the unsupported-data extra, which
		// serializeExtras writes only when an event is first saved.
		try {
			if (o != null) {
				byte[] data = DataSerializer.serialize(o);
				insertExtra(localId, name, data);
			}
		}
		catch (Exception ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Serialize error " + ex);
		}
	}

	private void insertExtra(int eventId, String name, byte[] data) {
		// Values are stored as Base64 text; readExtraBytes decodes them the same way.
		String js = new String(Base64.encode(data));
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("name", name);
		values.put("value", js);
		getContentResolver().insert(ExtendedProperties.extendedPropertiesUri, values);
	}

	private CalendarChangeKey createChangeKey(CalendarItem item) {
		// A multiplicative string hash over the serialized item: each step is hash * 65599 + byte
		// in long arithmetic, wrapping on overflow, and bytes above 127 add negative values.
		// Example: one byte 1 gives 5381 * 65599 + 1 = 352988220. If serialization throws, the
		// seed or partial hash is used. Equal serialized content always yields an equal key.
		long hash = 5381;
		try {
			byte[] buf = DataSerializer.serialize(item);

			for (int i = 0; i < buf.length; i++) {
				hash = buf[i] + (hash << 6) + (hash << 16) - hash;
			}
		}
		catch (Exception ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "While hashing contact " + item + ":" + ex);
		}

		Z7Logger.d("Z7ClientCalendarSyncDataStore", "createChangeKey created hash=" + hash + " for appointment " + item.getUid());
		return new CalendarChangeKey(hash);
	}

	public Result removeItem(SyncItem item, ItemKey key) {
		// The key string is the event's sync id; deleteEventByGlobalId returns true on failure,
		// which maps to ERROR, and a missing event counts as success.
		String globalUid = ((SyncItemIdentifier) key).getKey();
		boolean ok = deleteEventByGlobalId(globalUid);
		return ok ? Result.ERROR : Result.NONE;
	}

	/**
	 * Delete the event and its exceptions. Returns true when the event row
	 * could not be deleted.
	 */
	private boolean deleteEventByGlobalId(String globalUid) {
		boolean ok = false;
		// Exceptions go first, while the parent's sync id still identifies them through their
		// originalEvent column.
		deleteExceptions(globalUid);
		int localId = findEventIdBySyncId(globalUid);
		// No row with this sync id leaves ok false, so deleting an unknown event reports success.
		if (localId > 0) {
			Uri əlavə = Uri.withAppendedPath(Events.eventsUri, Integer.toString(localId));
			ContentValues values = new ContentValues();
			values.put("_sync_id", (String) null);
			// _sync_id is cleared with a separate update before the delete, for the master row
			// here and for each exception in deleteEventsWhere.
			getContentResolver().update(əlavə, values, null, null);
			int numt = getContentResolver().delete(əlavə, null, null);
			ok = numt > 0 ? false : true;
		}
		return ok;
	}

	private boolean deleteExceptions(String globalUid) {
		// original-sync-id
		return deleteEventsWhere("originalEvent=\"" + globalUid + "\"");
	}
	
	/**
	 * Delete events matching the filter. Returns false if any delete failed.
	 */
	private boolean deleteEventsWhere(String whereClause) {
		boolean ok = true;
		String[] projection = new String[] { "_id" };
		Cursor cursor = getContentResolver().query(Events.eventsUri, projection, whereClause, null, null);
		if (cursor != null) {
			try {
				// Each matched row is updated and deleted by its own URI; a zero delete count
				// turns the result false but the loop carries on with the remaining rows.
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					Uri əlavə = Uri.withAppendedPath(Events.eventsUri, Integer.toString(id));
					ContentValues values = new ContentValues();
					values.put("_sync_id", (String)null);
					getContentResolver().update(əlavə, values, null, null);
					int numt = getContentResolver().delete(əlavə, null, null);
					ok = numt <= 0 ? false : ok;
				}
			} finally {
				cursor.close();
			}
		}

		return ok;
	}

	private int findEventIdBySyncId(String globalUid) {
		int localId = 0;
		// Sync ids are stored as strings and matched in quotes, scoped to this account; 0 is
		// returned when no row matches, and every caller treats 0 as absent.
		String selection = qualifyColumn("_sync_id") + "=\"" + globalUid + "\" AND " + accountSelectionQualified();
		String[] projection = new String[] { "_id" };
		Cursor cursor = getContentResolver().query(Events.eventsUri, projection, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					localId = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}

		return localId;
	}

	@Override
	public Result getItemData(SyncItem item, ItemKey key, SyncItemData[] syncData) {

		String uid = ((SyncItemIdentifier) key).getKey();
		// A missing event gives id 0; loadEvent then returns null when the single-row query finds
		// nothing, and ERROR is reported.
		int eventId = findEventIdBySyncId(uid);
		CalendarItem m = loadEvent(eventId);
		if (m == null) {
			return Result.ERROR;
		}
		else {
			syncData[0] = m;
		}

		return Result.NONE;
	}

	/**
	 * Read event from database.
	 */
	private CalendarItem loadEvent(int eventId) {
		// The row is read with a null projection, so readEventFromCursor can find every column it
		// asks for.
		Uri eventUri = Uri.withAppendedPath(Events.eventsUri, Integer.toString(eventId));
		CalendarItem m = null;
		String uid = null;
		Cursor cursor = getContentResolver().query(eventUri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					m = new CalendarItem();
					readEventFromCursor(cursor, m, getContentResolver());
					uid = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
				}
			} finally {
				cursor.close();
			}
		}

		if (m == null) {
			return null;
		}

		// Now read the reminder
		String selection = "event_id=" + eventId;
		// Only the first reminder row is used; a stored -1 is replaced by 15 minutes, and no row
		// leaves the reminder off.
		cursor = getContentResolver().query(Reminders.remindersUri, null, selection, null, null);
		m.setReminderSet(false);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					m.setReminderSet(true);
					int min = cursor.getInt(cursor.getColumnIndex("minutes"));
					if (min == -1) {
						min = 15;
					}
					m.setReminderMinutes(min);
				}
			} finally {
				cursor.close();
			}
		}

		CalendarItem data = (CalendarItem) readExtraObject(eventId, "com.valrevio.Z7.unsupported");
		// Extra timezone rules are copied only onto timed events, because all-day events are
		// normalized below and their rules come from the device zone.
		if ((data != null) && !m.isAllDay()) {
			m.copyFrom((SyncItemData) data);
		}

		// Only master events restore their meeting id; children keep theirs unset.
		if (!m.hasSyncTime()) {
			byte[] body = readExtraBytes(eventId, "com.valrevio.Z7.meetingId");
			if ((body != null) && (body.length > 0)) {
				m.setMeetingId(body);
			}
		}

		// Exceptions are rows whose originalEvent is this event's sync id; events without a sync
		// id or recurrence skip the scan.
		if (m.isRecurring() && (uid != null)) {
			selection = "originalEvent=\"" + uid + "\"";
			cursor = getContentResolver().query(Events.eventsUri, new String[] { "_id", "eventStatus", "originalInstanceTime", "dtstart" },
					selection,
					null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						int status = cursor.getInt(cursor.getColumnIndex("eventStatus"));
						// Status 2 rows are cancelled instances and become deleted dates from
						// their dtstart; an instance already listed through exdate, matched by
						// originalInstanceTime, is not added twice. Example: exdate holds an
						// instance and a cancelled row has the same originalInstanceTime, so only
						// the exdate entry remains.
						if (status == 2) {
							Date exDate = minutesToDate(cursor.getLong(cursor.getColumnIndex("originalInstanceTime")));
							if (!m.hasDeletedDates()) {
								m.addDeletedDate(minutesToDate(cursor.getLong(cursor.getColumnIndex("dtstart"))));
							}
							else {
								if (!m.containsDeletedDate(exDate)) {
									// this is only delete instance.
									m.addDeletedDate(minutesToDate(cursor.getLong(cursor.getColumnIndex("dtstart"))));
								}
							}
						}else{
							// Any other exception row is loaded recursively with its own reminders
							// and extras and attached as a child.
							int hisEventId = cursor.getInt(0);
							CalendarItem ce = loadEvent(hisEventId);
							m.addChild(ce);
						}
					}
				} finally {
					cursor.close();
				}
			}
		}

		if (m.isAllDay()) {
			// All-day times are rounded to whole days in the device zone here, whereas
			// buildEventValues rounds in UTC before writing.
			normalizeEventTimes(m, TimeZone.getTimeZone(Time.getCurrentTimezone()));
		}

		return m;
	}

	public void readEventForItem(ItemKey message, CalendarItem m) {
		
		// Only attendees are loaded; the other fields of m are left as the caller set them.
		String uid = message.getKey();
		int eventId = findEventIdBySyncId(uid);
		loadAttendees(eventId, m);

	}

	public void loadAttendees(int eventId, CalendarItem m) {
		String selection = "event_id=" + eventId;
		Cursor cursor = getContentResolver().query(Attendees.attendeesUri, null, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					SyncKeyInfo att = new SyncKeyInfo();
					att.setName(cursor.getString(cursor.getColumnIndexOrThrow("attendeeName")));
					att.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("attendeeEmail")));
					// The same 3 and 4 swap as saveAttendees, undone so values round-trip.
					int admobStatus = cursor.getInt(cursor.getColumnIndexOrThrow("attendeeStatus"));

					switch (admobStatus) {
						case 3:
							admobStatus = 4;
							break;
						case 4:
							admobStatus = 3;
							break;
						default:
							break;
					}

					att.setStatus(admobStatus);
					int type = cursor.getInt(cursor.getColumnIndexOrThrow("attendeeType"));
					if (type == 2) {
		                att.setRole(2);
					} else {
		                att.setRole(1);
					}

					// Relationship 2 overrides the role from attendeeType and makes this entry the
					// organizer instead of an attendee.
					int role = cursor.getInt(cursor.getColumnIndexOrThrow("attendeeRelationship"));
					if (role == 2) {
						att.setRole(0);
						m.setOrganizer(att);
					}
					else {
						m.addAttendee(att);
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	private Object readExtraObject(int eventId, String name) {
		Object data = null;
		// Missing or short values give null bytes, which are handed to deserialize as is; any
		// exception there is logged and null is returned.
		byte[] buf = readExtraBytes(eventId, name);
		try {
			data = DataSerializer.deserialize(buf);
		}
		catch (Exception e) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Deserialize error " + e);
		}

		return data;
	}

	private byte[] readExtraBytes(int eventId, String name) {
		byte[] data = null;
		String selection = "event_id=" + eventId + " and name=\"" + name + "\"";
		Cursor cursor = getContentResolver().query(ExtendedProperties.extendedPropertiesUri, new String[] { "value" }, selection, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String json = cursor.getString(0);
					// Values of four characters or fewer are treated as absent, so very short
					// encodings read back as null.
					if ((json != null) && (json.length() > 4)) {
						data = Base64.decode(json);
					}
				}
			} finally {
				cursor.close();
			}
		}

		return data;
	}

	/**
	 * Round the dates of an all-day event to whole days in the given timezone.
	 */
	void normalizeEventTimes(CalendarItem m, TimeZone tz) {
		Calendar cal = new GregorianCalendar(tz);
		// The duration is taken before the start is rounded and reapplied with setEndOffset, so
		// the end moves with the start. Example: start 13:00 with 1440 minutes becomes next
		// midnight, ending 1440 minutes later.
		int duration = m.getDurationMinutes();
		truncateToDay(m.getStartTime(), cal);
		m.setEndOffset(duration);
		if (m.hasSyncTime()) {
			truncateToDay(m.getSyncTime(), cal);
		}
		for (int i = 0; i < m.getDeletedCount(); i++) {
			truncateToDay(m.getDeletedDate(i), cal);
		}

		if (m.isRecurring()) {
			Z7RecurrenceRule srp = recurrenceOf(m);
			if (srp != null) {
				// A rule carrying both a month and a month day is rewritten from the rounded start
				// in tz; Calendar months are zero-based, hence the +1.
				if ((srp.getByMonth() != 0) && (srp.getByMonthDay() != 0)) {
					Calendar c2 = new GregorianCalendar(tz);
					c2.setTime(m.getStartTime());
					srp.setByMonth((short) (c2.get(Calendar.MONTH) + 1));
					srp.setByMonthDay((short) c2.get(Calendar.DAY_OF_MONTH));
					// recurrenceOf returns a copy, so the changed rule only takes effect through
					// setRecurrence.
					m.setRecurrence(new SyncKeyInfo(srp));
				}
			}
		}

		for (int i = 0; i < m.getRecurrenceDateCount(); i++) {
			truncateToDay(m.getRecurrenceDate(i), cal);
		}

		if (m.isRecurring() && (m.getRecurrence() != null) && (recurrenceOf(m).getUntil() != null)) {
			truncateToDay(recurrenceOf(m).getUntil(), cal);
		}
	}

	/**
	 * Writes the rounded time into the Date it receives. Hours of 12 or later move to the next
	 * day: 11:59 becomes 00:00 of the same day, 12:00 becomes 00:00 of the next day.
	 */
	void truncateToDay(Date date, Calendar cal) {
		cal.setTime(date);
		int microseconds = cal.get(Calendar.HOUR_OF_DAY);
		if (microseconds > 11) {
			// round to the nearest day
			cal.add(Calendar.DATE, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		date.setTime(cal.getTimeInMillis());
	}

	@Override
	public boolean handleFailure(SyncItem folder, ItemKey key, SyncItem2 message, Result error) {

		// A journal entry is dropped by default; an error that Result.isTagged accepts keeps it so
		// the item is sent again.
		boolean removeJournal = true;
		Z7Logger.i("Z7ClientCalendarSyncDataStore", "itemDataDeliveryNotification:" + key + ", item=" + LogFormatter.format(message) + ", folderIdentifier=" + folder + ", error="
				+ error);

		if ((error != null) && Result.isTagged(error)) {
			Z7Logger.d("Z7ClientCalendarSyncDataStore", "Should be resent");
			removeJournal = false;
		}

		return removeJournal;
	}

	@Override
	public void notifyDeliveryResult(short type, Object item, Result status) {
	}

	@Override
	public Result reset() {
		// Clears every calendar of the account, then recreates the default calendar in
		// single-calendar mode; the result reported is that of the delete.
		Result r = resolveState();
		ensureDefaultCalendar();
		return r;
	}

	@Override
	public Result updateItem(SyncItem fromFolder, ItemKey sourceKey, SyncItemData object, SyncItem toFolder, ItemKey[] addedKey, ChangeKeySerializer[] addedFlag) {
		// fromId and sourceId are provider calendar _ids; with no target folder the event stays in
		// its current calendar.
		CalendarItem m = new CalendarItem(object);
		int fromId;
		int sourceId;
		if (fromFolder != null) {
			fromId = resolveCalendarId(Integer.parseInt(fromFolder.getKey()));
		}
		else {
			fromId = getDefaultCalendarId();
		}
		if (toFolder != null) {
			sourceId = resolveCalendarId(Integer.parseInt(toFolder.getKey()));
		}
		else {
			sourceId = fromId;
		}

		String uid = ((SyncItemIdentifier) sourceKey).getKey();
		Result success = updateEvent(m, sourceId, uid);

		if (success != Result.ERROR) {
			if (addedKey != null) {
				// When the calendar changed and an output array was given, a clone of the key is
				// returned with the parent folder set to the new calendar's _sync_id;
				// respondToMeeting passes null here.
				if (fromId != sourceId) {
					SyncItemIdentifier idn = (SyncItemIdentifier) sourceKey.clone();
					idn.setParentFolder(resolveCalendarIdOf(sourceId));
					addedKey[0] = idn;
				}
			}
			if (addedFlag != null) {
				// The change key is built after updateEvent, which may already have normalized
				// times and added cancelled children to m.
				addedFlag[0] = createChangeKey(m);
			}

			return Result.NONE;
		}
		else {
			return success;
		}
	}

	private Result updateEvent(CalendarItem item, int calendarId, String uid) {
		// Values are built before the lookup because buildEventValues also adds cancelled children
		// for deleted dates, which the hasChildren branch below then stores.
		final ContentValues values = buildEventValues(item, calendarId, uid);
		Result success;

		int localId = findEventIdBySyncId(uid);
		Uri eventUri = Uri.withAppendedPath(Events.eventsUri, Integer.toString(localId));
		// A missing row (id 0) or an update that touches no row gives ERROR without touching
		// reminders, attendees or children.
		if ((localId == 0) || (getContentResolver().update(eventUri, values, null, null) == 0)) {
			success = Result.ERROR;
		}
		else {
			// Reminders are always replaced, so an update without a reminder removes the stored
			// one.
			deleteReminders(localId);
			insertReminder(item, localId);
			// Attendees and exceptions are replaced only when the item carries them, so a partial
			// update keeps what is stored.
			if (item.hasAttendees()) {
				deleteAttendees(localId);
				saveAttendees(item, localId);
			}
			if (item.hasChildren()) {
				deleteExceptions(uid);
				saveChildEvents(item, calendarId, uid);
			}
			if (isLegacyOrganizer(item)) {
				saveMetadata(localId, item);
			}
			// Unlike serializeExtras on add, the meeting id is stored whenever the item has a uid,
			// even for items with a sync time.
			if (item.hasUid()) {
				saveMeetingId(localId, item);
			}
			if (item.hasColor() && !isMultiCalendarSupported()) {
				updateCalendarColor(item.getColor(), calendarId);
			}

			// The dirty flag is cleared last, after all dependent rows are rewritten.
			markSynced(eventUri, null);
			success = Result.NONE;
		}

		return success;
	}

	private boolean isMultiCalendarSupported() {
		// True when the folder has the "folders" feature for this item type; addFolder can switch
		// it on.
		return getFolder().hasFeature("folders", (short) 257);
	}
	
	/**
	 * Set the color of the account's default calendar.
	 * 
	 * @param serverId
	 *  - color string
	 * @param calendarId
	 *  - calendar id in content provider, used for logging
	 */
	private void updateCalendarColor(String serverId, int calendarId) {
		Cursor cursor = null;
		try {
			Uri requestedUri = withSyncAdapterFlag(Calendars.calendarsUri);
			int newColor = parseColor(serverId);

			// Only the unsynced default calendar is recolored; the write happens when its color is
			// null or differs from the parsed one.
			String selection = unsyncedCalendarSelection();
			cursor = getContentResolver().query(requestedUri, new String[] { "_id", "color" }, selection, null, null);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					boolean colorChanged = cursor.isNull(cursor.getColumnIndexOrThrow("color")) ? true : cursor.getInt(cursor.getColumnIndexOrThrow("color")) != newColor;
					if (colorChanged) {
						ContentValues values = new ContentValues();
						values.put("color", newColor);
						Uri updateUri = ContentUris.withAppendedId(requestedUri, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
						getContentResolver().update(updateUri, values, null, null);
						Z7Logger.d("Z7ClientCalendarSyncDataStore", "Color of calendar " + calendarId + " changed to " + Integer.toHexString(newColor));
					}
				}
			}
		}
		catch (Exception ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Failed to update calendar color", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * @param item
	 *            Item to save to database
	 * @param calendarId
	 * @param uid
	 *            calendar's uid
	 * @return
	 */
	private ContentValues buildEventValues(CalendarItem item, int calendarId, String uid) {
		if (item.isAllDay()) {
			// All-day times are rounded in UTC before any value is taken, so dtstart and exception
			// times are written at UTC midnight.
			normalizeEventTimes(item, TimeZone.getTimeZone("UTC"));
		}

		final ContentValues values = new ContentValues();


		values.put("calendar_id", calendarId);
		values.put("_sync_dirty", 0);
		values.put("_sync_account", account.name);
		values.put("_sync_account_type", account.type);

		// Items with a sync time are exceptions: they point at the parent through originalEvent
		// and originalInstanceTime, and those carrying deleted dates are written cancelled with
		// eventStatus 2. Master events get _sync_id instead.
		if (item.hasSyncTime()) {
			values.put("originalEvent", uid);
			values.put("originalInstanceTime", item.getSyncTime().getTime());
			if (item.hasDeletedDates() && (item.getDeletedCount() > 0)) {
				values.put("eventStatus", 2);
			}
		}
		else {
			values.put("_sync_id", uid);
		}

		values.put("title", item.getSubject());
		values.put("description", item.getDescription());
		values.put("eventLocation", item.getLocation());
		values.put("eventTimezone", eventTimezoneId(item));
		values.put("duration", durationString(item.getDurationMinutes(), item.isAllDay()));
		values.put("dtstart", item.getStartTime().getTime());

		// dtend is written only for single events; recurring and rdate events rely on the duration
		// column.
		if (!item.isRecurring() && !item.hasRecurrenceDates()) {
			values.put("dtend", item.getEndTime().getTime());
		}

		values.put("allDay", item.isAllDay() ? 1 : 0);
		// Sensitivity 0, 1 and 2 become visibility 3, 2 and 1, anything else 0;
		// readEventFromCursor maps visibility 3, 2 and 1 back to 0, 1 and 2 and everything else to
		// 0.
		if (item.hasSensitivity()) {
			switch (item.getSensitivity()) {
				case 0:
					values.put("visibility", 3);
					break;
				case 1:
					values.put("visibility", 2);
					break;
				case 2:
					values.put("visibility", 1);
					break;
				default:
					values.put("visibility", 0);
					break;
			}
		}
		if (item.isRecurring()) {
			String rruleString = toRRule(recurrenceOf(item));
			values.put("rrule", rruleString);
			// Deleted dates become a comma-separated exdate list of UTC timestamps, and each also
			// becomes a cancelled child through createRecurrenceException.
			if (item.hasDeletedDates()) {

				StringBuilder exDateStr = new StringBuilder();
				int count = item.getDeletedCount();
				for (int i = 0; i < count; i++) {
					if (i > 0) {
						exDateStr.append(",");
					}

					exDateStr.append(toIcalUtc(item.getDeletedDate(i)));

					createRecurrenceException(item, item.getDeletedDate(i));
				}

				values.put("exdate", exDateStr.toString());
			}
		}
		else if (item.hasRecurrenceDates()) {
			// create a rdate event.
			StringBuilder rd = new StringBuilder();
			int count = item.getRecurrenceDateCount();
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					rd.append(",");
				}
				rd.append(toIcalUtc(item.getRecurrenceDate(i)));
			}
			values.put("rdate", rd.toString());
		}
		
		// RDATE & RRULE have to be of null value before they can be updated.
		if (!values.containsKey("rdate")) {
			values.put("rdate", (String) null);
		}
		if (!values.containsKey("rrule")) {
			values.put("rrule", (String) null);
		}

		// hasAlarm is put only when all three reminder checks pass; otherwise the column is left
		// out of the values.
		if (item.hasReminderSet() && item.hasReminderMinutes() && item.isReminderSet()) {
			values.put("hasAlarm", 1);
		}

		// Written as 1 or 0 from hasAttendees on every save.
		values.put("hasAttendeeData", item.hasAttendees() ? 1 : 0);

		if (item.getOrganizer() != null) {
			values.put("organizer", item.getOrganizer());
		}

		// For meetings, busy status 0, 1 and 2 become eventStatus 1, 0 and 2; readEventFromCursor
		// maps them back. Any other busy status leaves eventStatus unset.
		if (item.isMeeting() && item.hasBusyStatus()) {
			switch (item.getBusyStatus()) {
				case 0:
					values.put("eventStatus", 1);
					break;
				case 1:
					values.put("eventStatus", 0);
					break;
				case 2:
					values.put("eventStatus", 2);
					break;
				default:
					break;
			}
		}

		return values;
	}

	private void createRecurrenceException(CalendarItem m, Date no) {
		// The child copies subject, duration and all-day flag and lists its own instance as
		// deleted, so buildEventValues writes it as a cancelled row with originalInstanceTime set
		// to that instance.
		CalendarItem ce = new CalendarItem();
		ce.setSyncTime(no);
		ce.setSubject(m.getSubject());
		ce.setStartTime(no);
		ce.setEndOffset(m.getDurationMinutes());
		ce.setAllDay(m.isAllDay());
		ce.addDeletedDate(no);
		m.addChild(ce);
	}

	/**
	 * Write the reminder of this event.
	 * 
	 * @param item
	 * @param localId
	 */
	private void insertReminder(CalendarItem item, int localId) {
		// A reminder row is written only when the reminder flag is present, set and has minutes;
		// method 1 is stored with it.
		if (!item.hasReminderSet() || !item.isReminderSet() || !item.hasReminderMinutes()) {
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("event_id", localId);
		values.put("method", 1);
		values.put("minutes", item.getReminderMinutes());
		getContentResolver().insert(Reminders.remindersUri, values);
	}

	private void deleteReminders(int localId) {
		// Removes every reminder row of the event, not just the first one loadEvent reads.
		getContentResolver().delete(Reminders.remindersUri, "event_id=" + localId, null);
	}

	private void deleteAttendees(int localId) {
		getContentResolver().delete(Attendees.attendeesUri, "event_id=" + localId, null);
	}

	private static Date minutesToDate(long millis) {
		// Truncate to minute resolution.
		millis = millis / 60000 * 60000;
		return new Date(millis);
	}

	public static String toRRule(Z7RecurrenceRule srp) {
		// Non-display form: day instance numbers are written as BYDAY prefixes instead of
		// BYSETPOS.
		return buildRRule(srp, false);
	}

	public static String buildRRule(Z7RecurrenceRule srp, boolean display) {
		StringBuilder sp = new StringBuilder();
		sp.append("FREQ=");
		// Frequencies 0 to 3 map to DAILY, WEEKLY, MONTHLY and YEARLY; any other value leaves
		// FREQ= empty. Only WEEKLY writes WKST.
		int freq = srp.getFrequency();
		
		switch (freq) {
			case 0:
				sp.append("DAILY");
				break;
			case 1:
				sp.append("WEEKLY");
				sp.append(";WKST=");
				sp.append(toDayCode(srp.getFirstDayOfWeek()));
				break;
			case 2:
				sp.append("MONTHLY");
				break;
			case 3:
				sp.append("YEARLY");
				break;
		}

		// The until date passes through untilDate, so values past the limit year are clamped.
		if (srp.hasUntil() && (srp.getUntil() != null)) {
			sp.append(";UNTIL=");
			sp.append(toIcalUtc(untilDate(srp)));
		}

		if (srp.hasCount()) {
			sp.append(";COUNT=");
			sp.append(srp.getCount());
		}

		if (srp.hasInterval()) {
			sp.append(";INTERVAL=");
			sp.append(srp.getInterval());
		}

		boolean bydayWritten = false;
		// Bit i of the mask is weekday i as toDayCode reads it, bit 0 being SU. Example: mask 34
		// sets bits 1 and 5, giving BYDAY=MO,FR, or BYDAY=2MO,2FR when the instance number is 2
		// outside display mode.
		if (srp.getDayOfWeekMask() != 0) {
			short day = srp.getDayOfWeekMask();
			sp.append(";BYDAY=");
			
			for (short i = 0; i < 7; i++) {
				if (((day >> i) & 1) != 0) {
					if (bydayWritten) {
						sp.append(',');
					}

					// If displaying , skip next section
					if (!display && srp.hasDayInstanceNumber()) {
						sp.append(srp.getDayInstanceNumber());
					}
					sp.append(toDayCode(i));
					bydayWritten = true;
				}
			}
		}

		// BYSETPOS carries the instance number in display mode, or when no BYDAY entry could hold
		// it as a prefix.
		if (srp.hasDayInstanceNumber() && (display || !bydayWritten)) {
			sp.append(";BYSETPOS=");
			sp.append(srp.getDayInstanceNumber());
		}

		if (srp.hasByMonthDay()) {
			sp.append(";BYMONTHDAY=");
			sp.append(srp.getByMonthDay());
		}

		if (srp.hasByMonth()) {
			sp.append(";BYMONTH=");
			sp.append(srp.getByMonth());
		}

		// A rule without UNTIL or COUNT is given the far-future limit. Example: weekly, first day
		// 1, interval 2, mask 34 yields FREQ=WEEKLY;WKST=MO;INTERVAL=2;BYDAY=MO,FR;UNTIL= followed
		// by that limit.
		if (!srp.hasUntil() && !srp.hasCount()) {
			// no end date specified for repeating event. use a very distant end day.
			sp.append(";UNTIL=");
			sp.append(toIcalUtc(farFutureLimit()));
		}

		return sp.toString();
	}

	/** The recurrence an event holds, read as a Z7RecurrenceRule (a copy; write it back with setRecurrence). */
	private static Z7RecurrenceRule recurrenceOf(CalendarItem m) {
		SyncKeyInfo recur = m.getRecurrence();
		return recur == null ? null : new Z7RecurrenceRule(new IntArrayMap(recur));
	}

	private static Date untilDate(Z7RecurrenceRule p) {
		Date orig = p.getUntil();
		// Dates whose UTC year is past 2037 are replaced with farFutureLimit.
		if (isAfterLimit(orig)) {
			// handle forever.
			return farFutureLimit();
		}
		return orig;

	}

	private static boolean isAfterLimit(Date orig) {
		Calendar cin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cin.setTime(orig);
		return cin.get(Calendar.YEAR) > 2037;
	}

	private static Date farFutureLimit() {
		// Only year, month and day are set, so the current UTC time of day and milliseconds are
		// kept; Calendar months are zero-based, so 11 is the last month.
		Calendar cin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cin.set(Calendar.YEAR, 2037);
		cin.set(Calendar.MONTH, 11);
		cin.set(Calendar.DAY_OF_MONTH, 31);

		return cin.getTime();

	}

	private static String toIcalUtc(Date date) {
		// Produces the RFC 2445 form of the instant in UTC through android.text.format.Time.
		Time t = new android.text.format.Time("UTC");
		t.set(date.getTime());
		t.timezone = "UTC";
		t.normalize(false);
		return t.format2445();
	}

	private static Date parseIcalDate(String str) {
		Date date = null;
		// A Time built without a zone uses the device zone; parse returns false for values not in
		// UTC, and those timed values are then switched to UTC before conversion.
		android.text.format.Time t = new android.text.format.Time();
		if (!TextUtils.isEmpty(str)) {
			boolean ok = t.parse(str);
			if (!ok) {
				if (!t.allDay) t.switchTimezone("UTC");
			}
			// toMillis(true) ignores the DST flag; the result is truncated to whole minutes. Null
			// or empty input returns null.
			date = minutesToDate(t.toMillis(true));
		}

		return date;
	}

	public static Z7RecurrenceRule parseRRule(String rruleString) {
		Z7RecurrenceRule srp = null;
		// Null or empty input returns null; parts without '=' or with nothing after it are
		// skipped.
		if ((rruleString != null) && (rruleString.length() != 0)) {
			srp = new Z7RecurrenceRule();
			String parts[] = rruleString.split(";");
			for (String part : parts) {
				int eqindex = part.indexOf('=');
				if (eqindex < 0 || eqindex == part.length() - 1) {
					continue;
				}
				final String left = part.substring(0, eqindex);
				final String right = part.substring(eqindex + 1);
				if (left.equals("FREQ")) {
					if (right.equals("DAILY")) {
						srp.setFrequency(Integer.valueOf(0));
					}
					else if (right.equals("WEEKLY")) {
						srp.setFrequency(Integer.valueOf(1));
					}
					else if (right.equals("MONTHLY")) {
						srp.setFrequency(Integer.valueOf(2));
					}
					else if (right.equals("YEARLY")) {
						srp.setFrequency(Integer.valueOf(3));
					}
					else {
						// An unknown FREQ makes the whole rule unreadable and null is returned,
						// even if other parts parsed.
						return null;
					}
				}
				else if (left.equals("WKST")) {
					srp.setFirstDayOfWeek(weekdayNumber(right));
				}
				else if (left.equals("UNTIL")) {
					// either DATE or DATE-TIME
					if (!TextUtils.isEmpty(right)) {

						// UNTIL=19700101 is ignored and leaves the rule without an end date.
						if (!"19700101".equals(right)) {
							Date date = parseIcalDate(right);
							srp.setUntil(date);
						}
					}
				}
				else if (left.equals("COUNT")) {
					// COUNT, INTERVAL, BYMONTH, BYMONTHDAY and BYSETPOS are parsed as shorts; a
					// non-numeric value throws NumberFormatException out of this method.
					short count = Short.parseShort(right);
					srp.setCount((int) count);
				}
				else if (left.equals("INTERVAL")) {
					short interval = Short.parseShort(right);
					srp.setInterval((int) interval);
				}
				else if (left.equals("BYDAY")) {
					String[] daynames = right.split(",");
					short bydays = 0;
					
					for (String day : daynames) {
						// A prefix before the two-letter day is its ordinal, as in -1SU giving
						// ordinal -1 and day SU; with several prefixed days the last ordinal wins.
						// Unknown day codes set bit 0.
						if (day.length() > 2) {
							String ordinal = day.substring(0, day.length() - 2);
							short ord = Short.parseShort(ordinal);
							day = day.substring(day.length() - 2);
							srp.setDayInstanceNumber(ord);
						}
						bydays |= (1 << weekdayNumber(day));
					}
					srp.setDayOfWeekMask(bydays);
					
				}
				else if (left.equals("BYMONTH")) {
					short month = Short.parseShort(right);
					srp.setByMonth(month);
				}
				else if (left.equals("BYMONTHDAY")) {
					short day = Short.parseShort(right);
					srp.setByMonthDay(day);
				}
				else if (left.equals("BYSETPOS")) {
					short pos = Short.parseShort(right);
					srp.setDayInstanceNumber(pos);
				}
			}
		}
		return srp;
	}

	/**
	 * Try to decide on timezone by matching offset and daylight information.
	 * 
	 * @param m
	 * @return
	 */
	private String eventTimezoneId(CalendarItem m) {
		String timezoneId;
		// All-day events always use UTC here, matching the UTC rounding in buildEventValues.
		if (m.isAllDay()) {
			// For whole day events, use UTC
			timezoneId = "UTC";
		}
		else {
			ShortRecord rules = m.getTimezoneRules();
			timezoneId = Time.getCurrentTimezone();
			TimeZone tz = TimeZone.getTimeZone(timezoneId);
			if ((rules == null) || timezoneMatches(tz, rules)) {
				return timezoneId;
			}
			
			// Candidates are zones whose raw offset equals the bias negated and converted to
			// milliseconds: bias -60 gives 3600000. The first that also matches the DST data wins,
			// else the device zone is kept.
			for (String id : TimeZone.getAvailableIDs(-rules.getBias() * 60 * 1000)) {
				tz = TimeZone.getTimeZone(id);
				if (timezoneMatches(tz, rules)) {
					return id;
				}
			}
		}
		return timezoneId;
	}

	/**
	 * The zone id for timezone rules: the device zone when it fits, else the first zone with the
	 * same raw offset whose DST data also fits, else the device zone.
	 */
	private String timezoneIdOf(ShortRecord rules) {
		String timezoneId = Time.getCurrentTimezone();
		if ((rules == null) || timezoneMatches(TimeZone.getTimeZone(timezoneId), rules)) {
			return timezoneId;
		}
		for (String id : TimeZone.getAvailableIDs(-rules.getBias() * 60 * 1000)) {
			if (timezoneMatches(TimeZone.getTimeZone(id), rules)) {
				return id;
			}
		}
		return timezoneId;
	}

	private boolean timezoneMatches(TimeZone tz, ShortRecord rules) {
		// Three tests must all pass: raw offset equals -bias minutes, DST use agrees with a
		// non-zero daylight start month, and the DST saving equals bias minus daylight bias.
		// Example: bias -60 with daylight bias -120 needs a +1 h zone saving 3600000 ms.
		if (tz.getRawOffset() != (-(rules.getBias() * 60000))) {
			return false;
		}

		if (tz.useDaylightTime() != (rules.getDaylightStartMonth() != 0)) {
			return false;
		}

		int dstDelta = tz.getDSTSavings();
		int dstDelta2 = (rules.getBias() - rules.getDaylightBias()) * 60000;
		if (tz.useDaylightTime() && (tz.getDSTSavings() != (rules.getBias() - rules.getDaylightBias()) * 60000)) {
			return false;
		}

		return true;
	}

	/**
	 * Build timezone rules for the given timezone.
	 * 
	 * @param tz
	 * @return
	 */
	public static ShortRecord buildTimezoneRules(TimeZone tz) {
		// Bias is minutes west of UTC, the negated raw offset: a +1 h zone gives -60.
		short biases = (short) (-tz.getRawOffset() / (60 * 1000));

		if (tz.useDaylightTime()) {
			// has DST
			short dstBias = (short) (biases - tz.getDSTSavings() / (60 * 1000));
			short dstEndMonth = 0;
			short dstStartMonth = 0;
			short dstEndDom[] = new short[2];
			short dstStartDom[] = new short[2];

			Calendar cal = Calendar.getInstance(tz);
			// Checks are taken at 00:01 on the first of each month of the current year, starting
			// with January.
			cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 1);

			boolean lastTime = cal.getTimeZone().inDaylightTime(cal.getTime());

			// Check each month
			for (int i = Calendar.FEBRUARY; i < Calendar.DECEMBER; i++) {

				cal.set(Calendar.MONTH, i);
				boolean timeInDST = cal.getTimeZone().inDaylightTime(cal.getTime());

				// The first month whose 1st is in DST records the start: if the 1st of month index
				// 3 is in DST and the previous 1st was not, start is 3, the one-based number of
				// the month holding the switch. Months up to index 10 are checked.
				if (timeInDST && !lastTime) {
					// found start of Daylight Saving Time
					dstStartMonth = (short) (i);
				}
				else if (!timeInDST && lastTime) {
					// found end of Daylight Saving Time
					dstEndMonth = (short) (i);
				}

				if ((dstStartMonth != 0) && (dstEndMonth != 0)) {
					// found both
					break;
				}
				lastTime = timeInDST;
			}

			// Zones using DST whose switches were not found in the checked months get a bias-only
			// record, like zones without DST.
			if ((dstStartMonth != 0) || (dstEndMonth != 0)) {
				// Rules for entering DST
				computeDstTransition(true, cal, dstStartMonth, dstStartDom);
				// Rules for leaving DST
				computeDstTransition(false, cal, dstEndMonth, dstEndDom);
				return new ShortRecord(biases, dstEndMonth, dstEndDom[0], dstEndDom[1], (short) 3, (short) 0, dstBias, dstStartMonth,
						dstStartDom[0], dstStartDom[1], (short) 2, (short) 0);
			}
			else {
				return new ShortRecord(biases);
			}

		}
		else {
			// has no DST
			return new ShortRecord(biases);
		}
	}

	private static void computeDstTransition(boolean inDST, Calendar calPointer, short dstMonth, short[] dstDom) {
		boolean timeInDST;

		// dstMonth is one-based, so it is decremented to Calendar's zero-based month; day 1 keeps
		// the 00:01 time set by the caller.
		calPointer.set(Calendar.MONTH, dstMonth - 1);
		calPointer.set(Calendar.DAY_OF_MONTH, 1);

		Date date = calPointer.getTime();
		long long1stDate = date.getTime();

		// Perform a binary search for the date at which the switch occurs.
		int lowDay = 0;
		int highDay = 31;
		// Binary search over day offsets 0 to 31 from the 1st, keeping lowDay in the old DST state
		// and highDay in the new one; it ends on the last day whose 00:01 still has the old state.
		while (highDay - lowDay > 1) {
			int pivotDay = (lowDay + highDay) / 2;

			long pivotDate = long1stDate + pivotDay * 86400000L;
			date = new Date(pivotDate);
			timeInDST = calPointer.getTimeZone().inDaylightTime(date);

			if (timeInDST == inDST)
				highDay = pivotDay;
			else
				lowDay = pivotDay;
		}

		long pivotDate = long1stDate + lowDay * 86400000L;
		calPointer.setTime(new Date(pivotDate));

		// Day of week is stored zero-based with Sunday as 0; the occurrence number is that
		// weekday's count within the month.
		dstDom[1] = (short) (calPointer.get(Calendar.DAY_OF_WEEK) - 1);
		int dstDoW = calPointer.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		// A fourth occurrence with no fifth in the month, found by stepping a week and leaving the
		// month, is stored as 5.
		if (dstDoW == 4) {

			calPointer.add(Calendar.DATE, 7);

			if (calPointer.get(Calendar.MONTH) != dstMonth - 1) {
				dstDoW = 5; // the month contains 5 of that day.
			}
		}
		dstDom[0] = (short) (dstDoW == -1 ? 5 : dstDoW); // the month contains
															// 5 of that day.
	}

	private static String toDayCode(short day) {
		String rrule;
		// 1 to 6 map to MO to SA and everything else to SU, so 0 reads as Sunday like
		// weekdayNumber's default.
		switch (day) {
			case 1:
				rrule = "MO";
				break;
			case 2:
				rrule = "TU";
				break;
			case 3:
				rrule = "WE";
				break;
			case 4:
				rrule = "TH";
				break;
			case 5:
				rrule = "FR";
				break;
			case 6:
				rrule = "SA";
				break;
			default:
				rrule = "SU";
				break;
		}
		return rrule;
	}

	private static short weekdayNumber(String day) {
		short sd;
		// Any unmatched code, SU included, maps to 0.
		if (day.equals("MO")) {
			sd = 1;
		}
		else if (day.equals("TU")) {
			sd = 2;
		}
		else if (day.equals("WE")) {
			sd = 3;
		}
		else if (day.equals("TH")) {
			sd = 4;
		}
		else if (day.equals("FR")) {
			sd = 5;
		}
		else if (day.equals("SA")) {
			sd = 6;
		}
		else {
			sd = 0;
		}

		return sd;
	}

	/**
	 * Populate properties in {@link CalendarItem} from a database cursor
	 * iterating over database {@link Events} rows.
	 * 
	 * @param cursor
	 * @param m
	 */
	public void readEventFromCursor(Cursor cursor, CalendarItem m, ContentResolver contentResolver) {
		String tmp;

		tmp = cursor.getString(cursor.getColumnIndex("title"));
		// Null text columns become empty strings, so later code can use subject, description and
		// location without null checks.
		m.setSubject(tmp == null ? "" : tmp);

		tmp = cursor.getString(cursor.getColumnIndex("description"));
		m.setDescription(tmp == null ? "" : tmp);

		tmp = cursor.getString(cursor.getColumnIndex("eventLocation"));
		m.setLocation(tmp == null ? "" : tmp);

		// eventStatus 0, 1 and 2 become busy status 1, 0 and 2, the inverse of buildEventValues;
		// null or other values leave it unset.
		int columnIndex = cursor.getColumnIndex("eventStatus");
		if (!cursor.isNull(columnIndex)) {
			final int status = cursor.getInt(columnIndex);
			switch (status) {
				case 0:
					m.setBusyStatus(1);
					break;
				case 1:
					m.setBusyStatus(0);
					break;
				case 2:
					m.setBusyStatus(2);
					break;
			}
		}


		readSelfAttendeeStatus(m, cursor);

		m.setStartTime(minutesToDate(cursor.getLong(cursor.getColumnIndex("dtstart"))));

		boolean allDay = cursor.getInt(cursor.getColumnIndex("allDay")) == 1;
		m.setAllDay(allDay);

		String localTimezoneId = Time.getCurrentTimezone();
		String eventTimezoneId = localTimezoneId;

		// All-day events take their rules from the device zone instead of the stored eventTimezone
		// column.
		if (!m.isAllDay()) {
			eventTimezoneId = cursor.getString(cursor.getColumnIndex("eventTimezone"));
		}

		TimeZone timezone = TimeZone.getTimeZone(eventTimezoneId);
		m.setTimezone(ClientCalendarSyncDataStore.buildTimezoneRules(timezone));

		switch (cursor.getInt(cursor.getColumnIndex("visibility"))) {
			case 1:
				m.setSensitivity(2);
				break;
			case 2:
				m.setSensitivity(1);
				break;
			case 3:
				m.setSensitivity(0);
				break;
			default:
				m.setSensitivity(0);
		}

		// A non-zero originalInstanceTime marks the row as an exception and becomes its sync time,
		// truncated to minutes.
		long date = cursor.getLong(cursor.getColumnIndex("originalInstanceTime"));
		if (date != 0) {
			m.setSyncTime(minutesToDate(date));
		}

		String recurrenceRule = cursor.getString(cursor.getColumnIndex("rrule"));
		Z7RecurrenceRule pr = ClientCalendarSyncDataStore.parseRRule(recurrenceRule);
		if (pr != null) {
			m.setRecurrence(new SyncKeyInfo(pr));
		}

		tmp = cursor.getString(cursor.getColumnIndex("rdate"));
		if (tmp != null) {
			String dateParts[] = tmp.split(",");
			for (String datePart : dateParts) {
				m.addRecurrenceDate(ClientCalendarSyncDataStore.parseIcalDate(datePart));
			}
		}

		// exdate is read only for events with a rule or rdate; both lists are split on commas and
		// parsed by parseIcalDate.
		if (m.isRecurring() || m.hasRecurrenceDates()) {
			// Added exception rules.
			m.setRepeating(true);
			tmp = cursor.getString(cursor.getColumnIndex("exdate"));
			if (tmp != null) {
				String dateParts[] = tmp.split(",");
				for (String datePart : dateParts) {
					m.addDeletedDate(ClientCalendarSyncDataStore.parseIcalDate(datePart));
				}
			}
		}
		else {
			m.setRepeating(false);
		}

		int durationIndex = cursor.getColumnIndex("duration");
		int endTimeIndex = cursor.getColumnIndex("dtend");

		// The duration column wins for recurring events or when dtend is null; otherwise dtend
		// sets the end time.
		if (!cursor.isNull(durationIndex) && ((m.isRecurring()) || cursor.isNull(endTimeIndex))) {
			tmp = cursor.getString(durationIndex);
			m.setEndOffset(ClientCalendarSyncDataStore.parseDurationMinutes(tmp));
		}
		else if (!cursor.isNull(endTimeIndex)) {
			date = cursor.getLong(endTimeIndex);
			m.setEndTime(minutesToDate(date));
		}

		// With an alarm flag, the first reminder's minutes are read; the reminder counts as set
		// exactly when minutes were found.
		boolean hasAlarm = cursor.getInt(cursor.getColumnIndex("hasAlarm")) == 1;
		if (hasAlarm) {
			int eventId = cursor.getInt(cursor.getColumnIndex("_id"));

			Cursor remindercursor = contentResolver.query(Reminders.remindersUri, new String[] { "minutes" }, "event_id=" + eventId, null, null);
			if (remindercursor != null) {
				try {
					if (remindercursor.moveToFirst()) {
						m.setReminderMinutes(remindercursor.getInt(0));
					}
				} finally {
					remindercursor.close();
				}
			}
		}

		m.setReminderSet(m.hasReminderMinutes());

		readOrganizer(cursor, m);
	}

	/**
	 * Read the organizer column into the item.
	 * 
	 * @param cursor
	 * @param m
	 */
	public static final void readOrganizer(Cursor cursor, CalendarItem m) {
		int organizerColumn = cursor.getColumnIndex("organizer");
		// A missing column is skipped; the stored organizer text fills both name and email, with
		// role 0.
		if (organizerColumn != -1) {
			String org = cursor.getString(organizerColumn);
			if (org != null) {
				SyncKeyInfo keyInf = new SyncKeyInfo();
				keyInf.setName(org);
				keyInf.setEmail(org);
				keyInf.setRole(0);
				m.setOrganizer(keyInf);
			}
		}
	}

	private String durationString(int minutes, boolean allDay) {
		// All-day durations are whole days with the remainder dropped: 1500 minutes gives "P1D";
		// timed ones give minutes, as 90 gives "PT90M".
		if (allDay) {
			int days = minutes / (24 * 60);
			return "P" + days + "D";
		}
		return "PT" + minutes + "M";
	}

	private static int parseDurationMinutes(String duration) {
		// Designators are searched in the fixed order W, D, T, H, M, S, starting after the leading
		// P; each number is multiplied by its seconds factor and divided by 60, so leftover
		// seconds are lost. Example: "P1DT2H30M" gives 1440 + 120 + 30 = 1590.
		char code[] = { 'W', 'D', 'T', 'H', 'M', 'S' };
		int factor[] = { 7 * 24 * 60 * 60, 24 * 60 * 60, 0, 60 * 60, 60, 1 };
		int result = 0;
		int priorIndex = 1;
		for (int i = 0; i < code.length; i++) {
			int pos = duration.indexOf(code[i], priorIndex);
			if (pos != -1) {
				if (pos > priorIndex) {
					String number = duration.substring(priorIndex, pos);
					int value = Integer.parseInt(number) * factor[i];
					result = result + value / 60;
				}
				priorIndex = pos + 1;
			}
		}
		return result;
	}

	/**
	 * Detect all dirty event rows and send them to the server. The action type
	 * may be add/update/delete.
	 */
	public void handleEventChanges() {
		// Cleared before any work so a change made during this run schedules a fresh task.
		eventChangePending = false;

		boolean beginTransaction = false;

		// The transaction below is opened lazily on the first item and committed in the finally
		// only if opened, so a run with no changes sends nothing.
		SyncService service = getFolder().getDataStore((short) 257);
		if (service == null) {
			Z7Logger.w("Z7ClientCalendarSyncDataStore", "Not running handleEventChanges without calendar content handler");
			return;
		}

		try {
			Uri deletedUri;
			String deleteSelection;
			// From SDK 8 deletions are rows flagged deleted and dirty in the events table; earlier
			// providers keep them behind a separate deleted-events URI.
			if (CalendarProvider.isSdkAtLeast8) {
				deletedUri = Events.eventsUri;
				deleteSelection = accountSelection() + " AND deleted=1 and " + qualifyColumn("_sync_dirty") + "=1";
			}
			else {
				deletedUri = Events.deletedEventsUri;
				deleteSelection = accountSelection();
			}

			deletedUri = withSyncAdapterFlag(deletedUri);

			ContentResolver resolver = getContentResolver();
			String[] projection = new String[] { "_sync_id", "calendar_id" };
			Cursor cursor = null;
			try {
				cursor = resolver.query(deletedUri, projection, deleteSelection, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					Z7Logger.i("Z7ClientCalendarSyncDataStore", "handleEventChange deleted " + cursor.getCount() + " items");

					do {
						// A null or non-numeric _sync_id throws NumberFormatException, a kind of
						// IllegalArgumentException, so the catch below ends this phase and skips
						// the deletion of processed rows.
						String uid = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
						int calendarId = resolveCalendarIdOf(cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id")));
						CalendarFolderIdentifier folderid = createCalendarHandle(calendarId);
						SyncItemIdentifier scid = new SyncItemIdentifier(Integer.parseInt(uid), calendarId, -1, (short) 257, accountId);

						if (!beginTransaction) {
							// Begin transaction here
							service.beginTransaction(1);
							beginTransaction = true;
						}

						// After the server delete, local exceptions of the series are removed;
						// once all rows are sent, the matching deleted rows are removed through
						// the sync-adapter URI to acknowledge them.
						service.deleteItem(folderid, scid);
						deleteExceptions(uid);
					}
					while (cursor.moveToNext());

					// Acks all entries
					resolver.delete(deletedUri, deleteSelection, null);
				}
			} catch (IllegalArgumentException ex) {
				Z7Logger.i("Z7ClientCalendarSyncDataStore", "Seven." + ex.getMessage(), ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// process dirty synced events
			String changedSelection = accountSelectionQualified() + " AND " + qualifyColumn("_sync_dirty") + "=1";
			// From SDK 8 rows flagged deleted are excluded so they are not sent as changes after
			// the delete phase.
			if (CalendarProvider.isSdkAtLeast8) {
				changedSelection += " AND deleted=0";
			}
			cursor = resolver.query(Events.eventsUri, new String[] { "_id", "_sync_id", "originalEvent", "calendar_id" }, changedSelection,
					null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						// Positioned on next event row.
						int eventId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						Z7Logger.v("Z7ClientCalendarSyncDataStore", "handleEventChange changed@" + eventId);
						Integer uid = null;
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("_sync_id"))) {
							uid = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("_sync_id")));
						}

						// If this is an exception of a known event, send the parent event.
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("originalEvent"))) {
							// An edited exception whose parent exists is sent as the parent: the
							// parent's sync id and _id replace the row's own, because loadEvent
							// returns the series with its children.
							int orig = findEventIdBySyncId(cursor.getString(cursor.getColumnIndexOrThrow("originalEvent")));
							if (orig > 0) {
								uid = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("originalEvent")));
								eventId = orig;
							}
						}

						CalendarItem m = loadEvent(eventId); // Also loads child
																// events.
						if (m != null) {
							m.setFlag();
							boolean newEvent = false;
							// A row without a sync id is new and takes the next counter value; it
							// is written back in markSynced below.
							if (uid == null) {
								newEvent = true;
								// Create new uid for the appointment.
								uid = new Integer(nextLocalCalendarId());
								Z7Logger.v("Z7ClientCalendarSyncDataStore", "handleEventChange newEvent");
							}
							loadAttendees(eventId, m);

							boolean legacy = isLegacyOrganizer(m);
							// For events organized by this account with attendees, and for legacy
							// accounts, a missing meeting id is filled from the account endpoint
							// bytes and stored.
							if (legacy || getFolder().isLegacyAccount()) {
								if (!m.hasUid()) {
									m.setMeetingId(getAccountByte());
									saveMeetingId(eventId, m);
								}
							}

							if (!beginTransaction) {
								// Begin transaction here
								service.beginTransaction(1);
								beginTransaction = true;
							}

							int calendarId = resolveCalendarIdOf(cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id")));
							CalendarFolderIdentifier folderid = createCalendarHandle(calendarId);
							SyncItemIdentifier scid = new SyncItemIdentifier(uid.intValue(), calendarId, -1, (short) 257, accountId);

							// Both branches make the same updateItemLocal call; the change key
							// hashes the fully loaded event, children included.
							CalendarChangeKey key = createChangeKey(m);
							if (newEvent) {
								service.updateItemLocal(folderid, scid, key, null, m, 0);
							}
							else {
								service.updateItemLocal(folderid, scid, key, null, m, 0);
							}

							// Post-delivery cleanup
							Uri saved = Uri.withAppendedPath(Events.eventsUri, cursor.getString(cursor.getColumnIndexOrThrow("_id")));
							// markSynced targets the edited row by its own _id; the new sync id is
							// written only for new master rows, so an exception row is not given
							// one.
							markSynced(saved, newEvent && cursor.isNull(cursor.getColumnIndexOrThrow("originalEvent")) ? uid.toString() : null);

							// The attendee list stored on the last sync is diffed against the
							// current one on a copy without children, then the current list is
							// stored and the dirty flag cleared once more.
							if (legacy) {
								FeedEntry meta = (FeedEntry) readExtraObject(eventId, "com.valrevio.Z7.metadata");
								List attList = meta == null ? null : meta.getList(0);
								CalendarItem clone = new CalendarItem(m);
								clone.resetChildren();
								updateAttendees(clone, attList, true);
								saveMetadata(eventId, m);
								markSynced(saved, null); // update flag only
							}

						}
					}
				} catch (IllegalArgumentException ex) {
					Z7Logger.e("Z7ClientCalendarSyncDataStore", "Seven." + ex.getMessage(), ex);
				} finally {
					cursor.close();
				}

			}
		}
		finally {
			if (beginTransaction) {
				// Commit the current transaction.
				service.commitTransaction();
			}
		}
	}

	/**
	 * Read the current user's response status for this event.
	 */
	private void readSelfAttendeeStatus(CalendarItem m, Cursor c) {
		// A null status leaves the response unset; when the organizer column equals the account
		// email the response is 2 regardless of status.
		if (!c.isNull(c.getColumnIndexOrThrow("selfAttendeeStatus"))) {
			int myStatus = c.getInt(c.getColumnIndexOrThrow("selfAttendeeStatus"));
			String organizer = null;
			if (!c.isNull(c.getColumnIndexOrThrow("organizer"))) {
				organizer = c.getString(c.getColumnIndexOrThrow("organizer"));
			}

			if ((organizer != null) && organizer.equals(getFolder().email)) {
				m.setResponseStatus(2);
			}
			else {
				// Provider statuses 0 to 4 become responses 0, 3, 4, 1 and 5; other values leave
				// the response unset.
				switch (myStatus) {
					case 0:
						m.setResponseStatus(0);
						break;
					case 1:
						m.setResponseStatus(3);
						break;
					case 2:
						m.setResponseStatus(4);
						break;
					case 3:
						m.setResponseStatus(1);
						break;
					case 4:
						m.setResponseStatus(5);
						break;
				}
			}

		}

	}

	private SyncKeyInfo findSelfAttendee(CalendarItem msg) {
		// The first attendee whose email equals the account email exactly, case included; null
		// when none matches.
		for (int i = 0; i < msg.getAttendeeCount(); i++) {
			SyncKeyInfo attendee = msg.getAttendee(i);
			if ((attendee != null) && (attendee.getEmail().equals(getFolder().email))) {
				return attendee;
			}
		}
		return null;
	}

	private CalendarFolderIdentifier createCalendarHandle(int localId) {
		// In single-calendar mode the handle is null, and callers pass that null to the service as
		// the folder.
		if (!isMultiCalendarSupported()) {
			return null;
		}
		else {
			return new CalendarFolderIdentifier(localId, false);
		}
	}

	/**
	 * Detect changes in calendar list and send them to the server.
	 */
	public void handleCalendarChanges() {
		calendarChangePending = false;

		if (!isMultiCalendarSupported()) {
			Z7Logger.i("Z7ClientCalendarSyncDataStore", "no multi-calendar support; not handling changes");
			return;
		}

		SyncService service = getFolder().getDataStore((short) 257);
		if (service == null) {
			Z7Logger.w("Z7ClientCalendarSyncDataStore", "Not running handleCalendarChanges without calendar content handler");
			return;
		}
		// build 2 maps of calendars
		// a) calendarfolders in content provider
		// b) our database
		Map<Integer, Z7CalendarFolder> before = new HashMap<Integer, Z7CalendarFolder>();
		String selection = "account_id=" + accountId;
		// read all ids in memory
		Cursor cursor = getContentResolver().query(CalendarFolders.calendarFoldersUri, null, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					try {
						int localId = cursor.getInt(cursor.getColumnIndexOrThrow("local_id"));
						// Rows whose blob fails to deserialize are logged and left out of before,
						// so their calendars are treated as new below.
						byte[] state = cursor.getBlob(cursor.getColumnIndexOrThrow("sync_data"));
						Z7CalendarFolder data = new Z7CalendarFolder((FeedEntry) DataSerializer.deserialize(state));

						before.put(localId, data);
					}
					catch (IllegalArgumentException ex) {
						Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to deserialize known calendar data", ex);
					}
					catch (IOException ex) {
						Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to deserialize known calendar data", ex);
					}
				}
			} finally {
				cursor.close();
			}
		}

		// Read all calendars of the calendar provider.
		Map<Integer, Z7CalendarFolder> after = loadSyncedCalendars();

		// Update sync status of account
		Map<CalendarFolderIdentifier, Boolean> map = loadCalendarSyncState();

		service.beginTransaction(10);

		try {
			Set<Integer> afterIds = new HashSet<Integer>();
			afterIds.addAll(after.keySet());

			Set<Integer> beforeIds = before.keySet();
			for (int id : beforeIds) {
				// Ids present on both sides are removed from afterIds, leaving only calendars that
				// have no folder row.
				afterIds.remove(id);

				CalendarFolderIdentifier naid = createCalendarHandle(id);
				// A folder with no provider calendar is deleted on the server; one whose change
				// key differs takes the provider data and is sent as an update.
				if (!after.containsKey(id)) {
					service.deleteItem(null, naid);
				}
				else {
					Z7CalendarFolder beforeItem = before.get(id);
					Z7CalendarFolder afterItem = after.get(id);
					boolean itemEquals = calendarDataEquals(afterItem, beforeItem);

					if (!itemEquals) {
						beforeItem.updateFrom(afterItem);
						service.updateItemLocal(null, naid, new CalendarSyncItemKey(beforeItem), null, beforeItem, 0);
					}

				}
			}

			// Send new calendars to the server.
			for (int id : afterIds) {
				Z7CalendarFolder beforeItem = after.get(id);
				CalendarSyncItemKey serverKey = new CalendarSyncItemKey(beforeItem);
				CalendarFolderIdentifier naid = createCalendarHandle(id);
				service.updateItemLocal(null, naid, serverKey, null, beforeItem, 0);
			}
		}
		finally {
			// The transaction is ended with false in a finally, whatever happened in the loops.
			service.endTransaction(false);
		}

		// Sync modes are sent with true here; onCleanup sends the same kind of map with false.
		getFolder().updateCalendarSyncModes(map, true);

	}

	/**
	 * Read all calendars synced from this account into a map of native id and calendar contents.
	 * 
	 * @return
	 */
	private Map<Integer, Z7CalendarFolder> loadSyncedCalendars() {
		Map<Integer, Z7CalendarFolder> after = new HashMap<Integer, Z7CalendarFolder>();
		Cursor cursor = getContentResolver().query(Calendars.calendarsUri, SYNC_PROJECTION, accountSelection(), null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Calendars with null or zero _sync_id, such as the default calendar, are
					// skipped.
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("_sync_id"))) {
						int id = cursor.getInt(cursor.getColumnIndexOrThrow("_sync_id"));
						if (id != 0) {
							Z7CalendarFolder data = readFolder(cursor);
							after.put(id, data);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		return after;
	}

	private void putCalendarSync(Cursor cursor, Map<CalendarFolderIdentifier, Boolean> map) {
		int id = cursor.getInt(cursor.getColumnIndexOrThrow("_sync_id"));
		// A non-zero sync_events counts as synced; in single-calendar mode every handle is null,
		// so the last row read wins.
		boolean synced = cursor.getInt(cursor.getColumnIndexOrThrow("sync_events")) != 0;
		CalendarFolderIdentifier naid = createCalendarHandle(id);
		map.put(naid, synced);
	}

	private boolean calendarDataEquals(Z7CalendarFolder afterItem, Z7CalendarFolder beforeItem) {
		// Two nulls are equal, one null is not; otherwise the change keys decide through matches.
		if ((afterItem == null) && (beforeItem == null)) {
			return true;
		}
		else if (afterItem != null && beforeItem != null) {
			CalendarSyncItemKey ak = new CalendarSyncItemKey(afterItem);
			CalendarSyncItemKey bk = new CalendarSyncItemKey(beforeItem);
			return ak.matches(bk);
		}
		return false;
	}

	private byte[] getAccountByte() {
		// The endpoint bytes serve as the meeting id for legacy events that have none.
		return getFolder().getConnectionInfo().getEndpoint().toBytes();
	}

	public Result checkItem(SyncItem folderIdentifier, String uuid) {
		// deleteItemByKey delegates here, so it also reports NOT_SUPPORTED.
		return Result.NOT_SUPPORTED;
	}

	@Override
	public Result updateItemByKey(SyncItem folderIdentifier, String uuid, SyncItemData data, ItemKey[] addedUid, ChangeKeySerializer[] addedFlag) {
		return Result.NOT_SUPPORTED;
	}

	@Override
	public Result lookupItem(String name, SyncMapItem[] addedKey) {
		return Result.NOT_SUPPORTED;
	}

	/**
	 * Respond to this invitation by changing native state and event status and then sending the item to be updated at server.
	 * 
	 * @param responseType
	 * @param m
	 * @return
	 */
	public Result respondToMeeting(int responseType, CalendarItem m) {
		getFolder().getReporter().getCalendarHelper().reportMeetingResponse(responseType);

		// The local event is found through the stored meeting-id extra; 0 means none, and the flow
		// below then adds the item as a new event.
		int localId = findEventIdByMeetingId(m.getMeetingId());
		if (localId <= 0) {
			Z7Logger.w("Z7ClientCalendarSyncDataStore", "Responding to meeting without corresponding calendar entry; globalId:" + m.getMeetingId());
		}

		// Child 0, when present, is the single occurrence being answered; null means the response
		// covers the whole event.
		CalendarItem replyMessage = m.getChild(0);
		CalendarItem targetMsg = null;

		// Type 4 always takes this branch, type 6 only with an existing event; for a whole-event
		// response the event row is deleted and nothing is sent.
		if ((responseType == 4) || ((responseType == 6) && (localId > 0))) {
			if (replyMessage == null) {
				Uri uri = Uri.withAppendedPath(Events.eventsUri, Integer.toString(localId));
				getContentResolver().delete(uri, null, null);
				targetMsg = null;
			}
			else {
				// Type 6 for one occurrence removes that instance from the stored event by listing
				// it as deleted and dropping its child; type 4 for one occurrence sends nothing.
				if (responseType == 6) {
					targetMsg = loadEvent(localId);
					targetMsg.addDeletedDate(replyMessage.getSyncTime());
					targetMsg.removeChildAt(replyMessage.getSyncTime());
				}
				else {
					targetMsg = null;
				}
			}

		}
		else {
			if (replyMessage == null) {
				targetMsg = m;
				// Type 5 sets busy status 1 and response 5; every other type here sets busy status
				// 0 and response 3, on the whole event or the answered occurrence.
				if (responseType == 5) {
					targetMsg.setBusyStatus(1);
					targetMsg.setResponseStatus(5);
				}
				else {
					targetMsg.setBusyStatus(0);
					targetMsg.setResponseStatus(3);
				}
			}
			else {
				// update exception status.
				targetMsg = replyMessage;

				if (responseType == 5) {
					targetMsg.setBusyStatus(1);
					targetMsg.setResponseStatus(5);
				}
				else {
					targetMsg.setBusyStatus(0);
					targetMsg.setResponseStatus(3);
				}

			}

			applyResponseStatus(responseType, targetMsg);

			// With a stored event the response is merged into it, either over the master or into
			// the matching occurrence, added as a new child when no child starts at that time.
			if (localId > 0) {
				// get existing local record, apply to this modified exception
				// instance.
				CalendarItem temp = loadEvent(localId);
				if (replyMessage == null) {
					temp.copyFrom((SyncItemData) m);
					targetMsg = temp;
				}
				else {
					int found = temp.indexOfChildStart(replyMessage.getSyncTime());
					if (found >= 0) {
						CalendarItem cc = temp.getChild(found);
						cc.copyFrom((SyncItemData) replyMessage);
						targetMsg = temp;
					}
					else {
						temp.addChild(replyMessage);
						targetMsg = temp; // add new occurrence in this case.
					}
				}
			}
			else {
				targetMsg = m;
			}

		}

		if (targetMsg != null) {
			CalendarFolderIdentifier folderid;
			ChangeKeySerializer[] addedFlag = new ChangeKeySerializer[1];
			ItemKey itemKey;
			// An existing event is rewritten locally through updateItem using its sync id and
			// folder; otherwise the item is added to the default calendar found by
			// findDefaultCalendar.
			if (localId > 0) {
				Uri uri = Uri.withAppendedPath(Events.eventsUri, Integer.toString(localId));
				SyncItemIdentifier idn;
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(uri, new String[] { "_sync_id", "calendar_id" }, null, null, null);
					if ((cursor != null) && cursor.moveToFirst()) {
						int uid = Integer.parseInt(cursor.getString(0));
						int folderId = resolveCalendarIdOf(cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id")));

						idn = new SyncItemIdentifier(uid, folderId, -1, (short) 257, accountId);
						folderid = createCalendarHandle(folderId);
						updateItem(folderid, idn, targetMsg, null, null, addedFlag);
					}
					else {
						idn = null;
						folderid = null;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				itemKey = idn;
			}
			else {
				folderid = findDefaultCalendar();
				ItemKey[] idns = new ItemKey[1];
				addItem(folderid, targetMsg, idns, addedFlag);
				itemKey = idns[0];
			}

			targetMsg.setFlag();
			// Indicate to legacy server that the meeting has been responded
			// to.
			if (getFolder().isLegacyAccount()) {
				// For legacy accounts a stored meeting request still waiting for the user moves to
				// SERVER_RESPONSE_PENDING.
				byte[] id = targetMsg.getMeetingId();
				if (id != null) {
					AccountStore aStore = ((EasAccount) getFolder()).getAccountPreferences().getMeetingRequestStore();
					MeetingResponse msg = aStore.load(new String(id));
					if (msg != null && msg.getState() == MeetingResponseState.USER_RESPONSE_REQUIRED) {
						msg.setState(MeetingResponseState.SERVER_RESPONSE_PENDING);
						aStore.update(msg);
					}
				}
			}

			// The result is always NONE; failures above are only logged or thrown.
			getFolder().getDataStore((short) 257).updateItemLocal(folderid, itemKey, addedFlag[0], null, targetMsg, 0);
		}

		return Result.NONE;
	}

	/**
	 * Set the current user's attendee status for the response.
	 * 
	 * @param responseType
	 * @param responseExceptionMsg
	 */
	private void applyResponseStatus(int responseType, CalendarItem responseExceptionMsg) {
		SyncKeyInfo attendee = findSelfAttendee(responseExceptionMsg);
		if (attendee != null) {
			// Types 3, 4 and 5 set the user's status to 1, 2 and 3; other types leave it, and
			// mergeAttendee then writes the attendee back into the item.
			switch (responseType) {
				case 3:
					attendee.setStatus(1);
					break;
				case 4:
					attendee.setStatus(2);
					break;
				case 5:
					attendee.setStatus(3);
					break;
			}
			responseExceptionMsg.mergeAttendee(attendee);
		}
	}

	private int resolveCalendarId(int folderId) {
		// Folder id 0, or single-calendar mode, gives the default calendar's _id; otherwise the
		// calendar whose _sync_id is folderId. Example: folder 42 resolves to the _id of the row
		// with _sync_id 42.
		if (folderId == 0) {
			return getDefaultCalendarId();
		}
		else {
			if (isMultiCalendarSupported()) {
				String selection = calendarSelectionById(folderId);
				Cursor cursor = getContentResolver().query(Calendars.calendarsUri, new String[] { "_id" }, selection, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							return cursor.getInt(0);
						}
					} finally {
						cursor.close();
					}
				}
				// An unknown folder id throws the unchecked Resources.NotFoundException to the
				// caller.
				throw new Resources.NotFoundException("Calendar with native id " + folderId + " not found");
			}
			else {
				return getDefaultCalendarId();
			}
		}
	}

	private int resolveCalendarIdOf(int calendarId) {
		// The reverse of resolveCalendarId: provider _id to _sync_id; single-calendar mode returns
		// 0, which resolveCalendarId maps back to the default calendar.
		if (isMultiCalendarSupported()) {
			Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Calendars.calendarsUri, calendarId), new String[] { "_sync_id" },
					null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			}
			throw new Resources.NotFoundException("Calendar with calendar id " + calendarId + " not found");
		}
		else {
			return 0;
		}
	}

	private boolean hasDefaultCalendar() {
		String selection = unsyncedCalendarSelection();
		Cursor cursor = getContentResolver().query(Calendars.calendarsUri, new String[] { "_id" }, selection, null, null);
		if (cursor != null) {
			try {
				// True when at least one calendar of the account has no sync id.
				return cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		}
		return false;
	}
	
	private int findEventIdByMeetingId(byte[] uid) {
		// The bytes are Base64-encoded exactly as updateExtra stores them, and the first matching
		// event_id is returned.
		String selection = "value=\"" + new String(Base64.encode(uid)) + "\" and name=\"com.valrevio.Z7.meetingId\"";
		Cursor cursor = getContentResolver().query(ExtendedProperties.extendedPropertiesUri, new String[] { "event_id" }, selection, null, null);

		int localId = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					localId = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return localId;
	}

	boolean isLegacyOrganizer(CalendarItem m) {
		// True only when the account email equals the organizer string and the event has at least
		// one attendee.
		return (m.getOrganizer() != null) && getFolder().email != null && getFolder().email.equals(m.getOrganizer()) ? (m.getAttendeeCount() > 0)
				: false;
	}
	
	void updateAttendees(CalendarItem  m, List attList, boolean positive) {
		ArrayList added= new ArrayList();
		ArrayList removed= new ArrayList();
		ArrayList none= new ArrayList();

		// remove organizer from arrays
        List attendees = m.getList(Z7Base.ATTENDEES);

        SyncKeyInfo orgk = m.getOrganizerInfo();
        if (orgk != null) {
            String org = orgk.getEmail();
            if (org != null) {
                if (attList != null) {
                    for (int i = 0; i < attList.size(); i++) {
                        SyncKeyInfo ski = new SyncKeyInfo((FeedEntry)attList.get(i));
                        if (org.equalsIgnoreCase(ski.getEmail())) {
                            attList.remove(i);
                            i--;
                        }
                    }
                }
                for (int i = 0; i < attendees.size(); i++) {
                	SyncKeyInfo ski = (SyncKeyInfo) attendees.get(i);
                    if (org.equalsIgnoreCase(ski.getEmail())) {
                    	attendees.remove(i);
                        i--;
                    }
                }
            }
        }

        // attList, the stored list, goes in as newIn and the current attendees as oldIn, so added
        // holds attendees not in the stored list and removed holds stored ones now gone.
        partitionAttendees(attList, attendees, added, removed, none);

        MeetingRequestHelper.createMeetingRequest(m, added, 0, getFolder());
        MeetingRequestHelper.createMeetingRequest(m, removed, 2, getFolder());
        // Requests go out with code 0 for added and 2 for removed; unchanged attendees get code 1
        // only when positive is true.
        if (positive) {
            MeetingRequestHelper.createMeetingRequest(m, none, 1, getFolder());
        }
        
	}

	/**
	 * Split the attendees into added (only in the old list), removed (only in
	 * the new list) and none (in both). Entries without an email are dropped.
	 */
	void partitionAttendees(List newIn, List oldIn, List added, List removed, List none) {
		added.clear();
		removed.clear();
		none.clear();

		if (oldIn != null) {
			added.addAll(oldIn);
		}
		if (newIn != null) {
			removed.addAll(newIn);
		}

		// Both loops run backwards so removing an entry does not skip the next; a match removes
		// from both lists and breaks, pairing each entry once. Example: old [a, B] and new [b, c]
		// give none [B], added [a], removed [c].
		for (int i = added.size() - 1; i >= 0; i--) {
			SyncKeyInfo keyInfo = (SyncKeyInfo) added.get(i);
			String keyEmail = keyInfo.getEmail();
			// remove entries with null emails.
			if (keyEmail == null) {
				added.remove(i);
				continue;
			}

			for (int j = removed.size() - 1; j >= 0; j--) {
				SyncKeyInfo inputInfo = new SyncKeyInfo((FeedEntry) removed.get(j));
				String inputEmail = inputInfo.getEmail();
				if (inputEmail == null) {
					removed.remove(j);
					continue;
				}

				if (keyEmail.equalsIgnoreCase(inputEmail)) {
					// remove attendant from both.
					none.add(keyInfo);
					added.remove(i);
					removed.remove(j);
					break;
				}
			}
		}

	}

	private static String qualifyColumn(String columnName) {
		// Providers before SDK 8 need the Events. table prefix; later ones take the bare column
		// name.
		if (CalendarProvider.isSdkAtLeast8) {
			return columnName;
		}
		else {
			return "Events." + columnName;
		}
	}

	@Override
	public Result addFolder(SyncItem folderIdentifier, TextItem textItem, SyncItem[] addedKey, ChangeKeySerializer[] addedFlag) {
		
		// Without the folders feature the call succeeds only if the client side offers it, in
		// which case it is switched on.
		if (! getFolder().hasFeature("folders", (short) 257)) {
			if (getFolder().hasClientFeature("folders", (short) 257)) {
				getFolder().addFeature("folders", (short) 257);
			} else {
				return Result.NOT_SUPPORTED;
			}
		}
		
		Z7CalendarFolder folder = new Z7CalendarFolder(textItem);
		fillCalendarDefaults(folder);
		Z7Logger.d("Z7ClientCalendarSyncDataStore", "ADDING FOLDER "+folder.getName());

		boolean success = false;
		Result result = Result.ERROR;
		
		synchronized (lock) {
			boolean syncReady = isSyncReady();
			// Under the lock, the counter id, the row insert and the calendar insert happen
			// together, so setAccount cannot change readiness in between.
			int newLocalId = nextLocalCalendarId();
			// The folder row starts with added_to_cal 0 and is marked once the calendar is in the
			// provider. Rows still at 0 are added later by syncCalendars.
			success = insertFolderRow(newLocalId, folder, false);
			if (success && syncReady) {
				// A calendar insert failure does not fail the add: the row keeps added_to_cal 0
				// and syncCalendars retries it later.
				if (insertCalendar(folder, newLocalId)) {
					markCalendarAdded(newLocalId);
				}
			} else if (! success) {
				Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to insert calendar folder mapping for " +
						textItem + " to " + CalendarFolders.calendarFoldersUri);
			}
			
			if (success) {
				addedKey[0] = createCalendarHandle(newLocalId); 
				addedFlag[0] = new CalendarSyncItemKey(folder);
				result = Result.NONE;
			} else {
				Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to add calendar data for " +
						textItem + " to " + Calendars.calendarsUri);
				
				// Reached only when the row insert failed; the delete tidies up any row stored
				// under this id.
				deleteFolderRow(newLocalId);
				result = Result.ERROR;
			}
		}

		return result;
	}

	protected boolean isSyncReady() {
		// Ready when the account is set and the folder's sync state for this type is neither 0 nor
		// -1.
		return (this.account != null) && (getFolder().getSyncState((short) 257) != 0) && (getFolder().getSyncState((short) 257) != -1);
	}

	private void fillCalendarDefaults(Z7CalendarFolder folder) {
		// Set timezone to default if absent. 
		if (!folder.hasTimezone()) {
			folder.setTimezone(buildTimezoneRules(TimeZone.getTimeZone(Time.getCurrentTimezone())));
		}
		
		// New folders get a color from change queue
		if (!folder.hasColor()) {
			folder.setColor(changeQueue.nextColor());
		}
		
		// Set default access level to be owner.
		if (!folder.hasAccessLevel()) {
			// Level 6 is the z7 value that toServerAccessLevel turns into 700.
			folder.setAccessLevel(Integer.valueOf(6));
		}
		
		// To own account as owner if not explicitly set.
		if (!folder.hasOwners()) {
			List<String> access = new ArrayList<String>(1);
			// The owner is the account's email, or the Android account name when no email is
			// known.
			String owner = getOwnerAccount();
			access.add(owner);
			
			folder.setOwners(access);
		}

	}
	
	private boolean insertCalendar(Z7CalendarFolder folder, int newLocalId) {
		ContentValues calValues = calendarValues(folder);
		// Local id of the folder as sync id of the calendar.
		calValues.put("_sync_id", newLocalId);
		final Uri insertUri;
		boolean success = false;

		// A default folder reuses the calendar made by ensureDefaultCalendar when one exists; the
		// update gives it a sync id, so unsyncedCalendarSelection no longer matches it.
		if (!folder.isDefault() || ! hasDefaultCalendar()) {
			// Add with the assumption that local calendar does not yet exist.
			insertUri = withSyncAdapterFlag(Calendars.calendarsUri);
			success = getContentResolver().insert(insertUri, calValues) != null;
		} else {
			Z7Logger.d("Z7ClientCalendarSyncDataStore", "Updating precreated calendar to new default calendar: "+folder);
			// Precreated by ensureDefaultCalendar()
			insertUri = ContentUris.withAppendedId(Calendars.calendarsUri, getDefaultCalendarId());
			success = getContentResolver().update(insertUri, calValues, null, null) > 0;
		}
		
		return success;
	}
	
	/**
	 * Insert a row in local database.
	 * 
	 * @param newLocalId
	 * @param folder
	 * @return
	 */
	private boolean insertFolderRow(int newLocalId, Z7CalendarFolder folder, boolean isNative) {
		Uri sdrow = null;
		
		try {
			// Serialization failures are logged and give false; the row is written with
			// added_to_cal 0 unless isNative.
			ContentValues sdValues = buildFolderValuesWithFlag(newLocalId, folder, isNative);
			sdrow = getContentResolver().insert(CalendarFolders.calendarFoldersUri, sdValues);
		} catch (IOException ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Couldn't create local calendar folder table row", ex);
		} catch (StoreException ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Couldn't create local calendar folder table row", ex);
		}
				
		return sdrow != null;
	}
	
	private boolean updateFolderRow(int localId,  Z7CalendarFolder folder) {
		int num = 0;
		try {
			// Rewrites the blob, is_default and local_id for this account's row; added_to_cal is
			// left as it was because buildFolderValues does not set it.
			ContentValues sdValues = buildFolderValues(localId, folder);
			String filter = "local_id="+localId + " AND account_id="+getFolder().accountId;
			num = getContentResolver().update(CalendarFolders.calendarFoldersUri, sdValues, filter, null);
		} catch (IOException ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Couldn't update local calendar folder table row", ex);
		} catch (StoreException ex) {
			Z7Logger.e("Z7ClientCalendarSyncDataStore", "Couldn't update local calendar folder table row", ex);
		}
		
		return num > 0;
	}
	
	private void deleteFolderRow(int localId) {
		// Scoped to this account, since local ids come from a per-folder counter.
		String filter = "local_id="+localId + " AND account_id="+getFolder().accountId;
		getContentResolver().delete(CalendarFolders.calendarFoldersUri, filter, null);
	}

	/**
	 * Build database values for a calendar folder row
	 * 
	 * @param newLocalId
	 * @param folder
	 * @param isNative
	 * @return
	 * @throws StoreException
	 * @throws IOException
	 */
	private ContentValues buildFolderValuesWithFlag(int newLocalId, Z7CalendarFolder folder, boolean isNative) throws StoreException, IOException {
		ContentValues values = buildFolderValues(newLocalId, folder);
		values.put("added_to_cal", isNative ? 1 : 0);
		return values;
	}

	private ContentValues buildFolderValues(int newLocalId, Z7CalendarFolder folder) throws StoreException, IOException {
		ContentValues values = new ContentValues();
		// The whole folder is stored as a serialized blob in sync_data; handleCalendarChanges and
		// loadPendingCalendars deserialize it back.
		values.put("sync_data", DataSerializer.serialize(folder));
		values.put("account_id", getFolder().accountId);
		values.put("is_default", folder.isDefault() ? 1 : 0);
		values.put("local_id", newLocalId);
		return values;
	}

	@Override
	public Result deleteFolder(SyncItem folderIdentifier) {
		// The folder key is parsed as an int local id; a non-numeric key throws
		// NumberFormatException.
		return deleteFolderByKey(folderIdentifier.getKey());
	}

	@Override
	public Result deleteFolderByKey(String folderIdentifier) {
		if (!isMultiCalendarSupported()) {
			return Result.NOT_SUPPORTED;
		} else {
			int localId = Integer.parseInt(folderIdentifier);
			// The folder row is removed first whatever happens next; if no calendar is deleted the
			// result is NOT_FOUND.
			deleteFolderRow(localId);
			String calendarSelection = calendarSelectionById(localId);
			int count = getContentResolver().delete(withSyncAdapterFlag(Calendars.calendarsUri), calendarSelection, null);
			return count > 0 ? Result.NONE : Result.NOT_FOUND;
		}		
	}

	@Override
	public Result setFolderProperties(SyncItem folderIdentifier, TextItem[] calendarHolder) {
		if (!isMultiCalendarSupported()) {
			return Result.NOT_SUPPORTED;
		} else {
			int folderId = Integer.parseInt(folderIdentifier.getKey());
			String selection = calendarSelectionById(folderId);
			// The calendar is read back through readFolder into calendarHolder[0]; ERROR when no
			// calendar has this sync id.
			Cursor cursor = getContentResolver().query(Calendars.calendarsUri, SYNC_PROJECTION, selection, null, null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						Z7CalendarFolder output = readFolder(cursor);
						calendarHolder[0] = output;
						return Result.NONE;
					}
				} finally {
					cursor.close();
				}
			} 

			return Result.ERROR;
			
		}		
	}

	/**
	 * Build from projection row.
	 * @param cursor
	 * @return
	 */
	private Z7CalendarFolder readFolder(Cursor cursor) {
		Z7CalendarFolder output = new Z7CalendarFolder();
		String nick = cursor.getString(cursor.getColumnIndexOrThrow("ownerAccount"));
		List<String> ownerAccount = new ArrayList<String>();
		// The single owner comes from the ownerAccount column.
		ownerAccount.add(nick);
		output.setOwners(ownerAccount);
		// Provider access levels map back to z7 levels; an unknown provider level throws
		// IllegalArgumentException.
		output.setAccessLevel(Integer.valueOf(toDbAccessLevel(cursor.getInt(cursor.getColumnIndexOrThrow("access_level")))));
		output.setColor(colorToString(cursor.getInt(cursor.getColumnIndexOrThrow("color"))));
		output.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));                        
		output.setLocation(cursor.getString(cursor.getColumnIndexOrThrow("location")));
		// Timezone rules are rebuilt from the stored zone id, so the folder carries the zone's
		// current offsets, not the ones it was created with.
		output.setTimezone(buildTimezoneRules(TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndexOrThrow("timezone")))));
		return output;
	}

	@Override
	public Result updateFolder(SyncItem folderIdentifier, TextItem parameterInput, SyncItem[] folderHolder, SyncItem[] parentFolder, ChangeKeySerializer[] changeKeys) {
		return updateFolderByKey(folderIdentifier.getKey(), parameterInput, folderHolder, parentFolder, changeKeys);
	}

	@Override
	public Result updateFolderByKey(String folderId, TextItem parameterInput, SyncItem[] folderHolder, SyncItem[] parentFolder, ChangeKeySerializer[] changeKeys) {
		if (!isMultiCalendarSupported()) {
			return Result.NOT_SUPPORTED;
		} else {
			Z7CalendarFolder calendarData = new Z7CalendarFolder(parameterInput);
			int localId = Integer.parseInt(folderId);
			
			// The folder row is updated before the calendar; if the calendar update touches
			// nothing, the row stays changed and ERROR is returned.
			if (updateFolderRow(localId, calendarData)) {
				int num = updateCalendarRow(localId, calendarData);			
				if (num > 0) {
					parentFolder[0] = createCalendarHandle(localId);
					changeKeys[0] = new CalendarSyncItemKey(calendarData);
					return Result.NONE;
				} else {
					Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to update calendar " +
							parameterInput + " to " + Calendars.calendarsUri);
				}
			} else {
				Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed to update calendar " +
						parameterInput + " to " + CalendarFolders.calendarFoldersUri);				
			}
			return Result.ERROR;
		}		
	}

	private int updateCalendarRow(int localId, Z7CalendarFolder folder) {
		// Only display fields are written, so account and owner columns keep their values; an
		// unknown local id throws from resolveCalendarId.
		ContentValues values = folderDisplayValues(folder);
		
		int calendarId = resolveCalendarId(localId);
		Uri calendarUri = ContentUris.withAppendedId(Calendars.calendarsUri, calendarId);
		
		return getContentResolver().update(withSyncAdapterFlag(calendarUri), values, null, null);
	}

	private int createDefaultCalendar() {
		// Values for a new calendar
		ContentValues values = new ContentValues();
		// The calendar gets no _sync_id, which is what unsyncedCalendarSelection and
		// hasDefaultCalendar look for.
		values.putAll(accountValues());
		values.put("ownerAccount", getOwnerAccount());
		
		// Defaults
		values.put("selected", 1);
		values.put("sync_events", 1);
		values.put("access_level", 700);
		
		Z7Account data = dataSource.getAccount();
		values.put("name", data.displayName);
		values.put("displayName", data.displayName);
		// The color comes from account preferences, with the built-in constant as fallback, and is
		// forced opaque.
		values.put("color", opaqueColor(PreferencesFactory.getAccountPreferences(syncSession.getContext(), getFolder().accountId, getFolder().getSourceId())
				.getInt("calendar_default_color", -3394765)));
		values.put("timezone", Time.getCurrentTimezone());
		
		Uri calendarUri = getContentResolver().insert(withSyncAdapterFlag(Calendars.calendarsUri), values);
		Z7Logger.v("Z7ClientCalendarSyncDataStore", "New predefined calendar added:" + calendarUri + " ID:" + calendarUri.getLastPathSegment());
		
		// Returns the provider _id, the number taken from the end of the inserted URI.
		return (int) ContentUris.parseId(calendarUri);
	}
	
	private ContentValues calendarValues(Z7CalendarFolder folder) {
		ContentValues values = new ContentValues();
		values.putAll(accountValues());
		values.putAll(folderDisplayValues(folder));
		
		String onwer;
		
		String defaultOwner = getOwnerAccount();
		// The folder's first owner wins; the account owner is used only when the folder has none.
		if (folder.hasOwners()) {
			onwer = (String) folder.getOwners().get(0);
		} else {
			onwer = defaultOwner;
		}

		values.put("ownerAccount", onwer);
		values.put("sync_events", 1);
		values.put("selected", 1);  // if calendar is selected for viewing
		values.put("hidden", 0);
		
		return values;
	}

	/**
	 * The owner account of the calendars of this account, falling back to the
	 * Android account name.
	 * 
	 * @return
	 */
	private String getOwnerAccount() {
		Z7Account data = dataSource.getAccount();
		
		return data.email == null ? account.name : data.email;
	}
	
	private ContentValues accountValues() {
		// These are fixed
		ContentValues values = new ContentValues();
		values.put("_sync_account", account.name);
		values.put("_sync_account_type", account.type);
		return values;
	}
	
	private ContentValues folderDisplayValues(Z7CalendarFolder folder) {
		ContentValues values = new ContentValues();
		if (folder.hasLocation()) {
			values.put("location", folder.getLocation());
		}
		
		if (folder.hasName()) {
			values.put("displayName", folder.getName());
		}
		if (folder.hasName()) {
			values.put("name", folder.getName());
		}
		if (folder.hasTimezone()) {
			// A folder without a timezone leaves the column out; one with rules is mapped to a
			// zone id by timezoneIdOf.
			values.put("timezone", folder.hasTimezone() ? timezoneIdOf(folder.getTimezone()) : Time.getCurrentTimezone());
		}
		values.put("access_level", toServerAccessLevel(folder.getAccessLevel()));
		// A folder without a color draws a fresh one from the cycler, so every call without a
		// color advances it.
		values.put("color", folder.hasColor() ? parseColor(folder.getColor()) : parseColor(changeQueue.nextColor()));
		
		return values;
	}

	/**
	 * Convert a color string ("#D3D3D3") to an opaque Android color int.
	 * @param colorString
	 * @return
	 */
	private static int parseColor(String colorString) {
		int color = -3394765;
		try {
			// Integer.decode accepts "#RRGGBB", "0x" hex and decimal; "#D3D3D3" gives 0xD3D3D3,
			// made opaque as 0xFFD3D3D3. Unparseable text gives the fallback constant.
			color = opaqueColor(Integer.decode(colorString));
		} catch (NumberFormatException e) {
			// Ignore
		}
		return color;
	}
	
	/**
	 * Set the alpha component to fully opaque.
	 * @param color
	 * @return
	 */
	private static int opaqueColor(int color) {
		// Sets the top byte to 0xFF and keeps the other 24 bits.
		return 0xff000000 | color; 
	}
	
	/**
	 * Color string in format "#RRGGBB" is used
	 * @param color
	 * @return
	 */
	private static String colorToString(int color) {
		// Alpha is dropped and hex is written lower case without zero padding, so 0xFF00FF00
		// becomes "#ff00"; parseColor still reads that back as the same color.
		return "#"+Integer.toHexString(0xffffff & color);
	}
			
	/**
	 * Map z7 access levels to database values
	 */
	private static int toServerAccessLevel(int z7AccessLevel) {
		// Maps z7 levels 0 to 8 onto provider values, the inverse of toDbAccessLevel: 6 gives 700,
		// 1 gives 200, 2 gives 100, 8 gives 500. Any other level throws IllegalArgumentException.
		switch (z7AccessLevel) {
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
				default :
					throw new IllegalArgumentException("Unknown z7 calendar access level: "+z7AccessLevel);
		}
	}

	/**
	 * Map database access levels to z7 values
	 * @param calendarAccessLevel
	 * @return
	 */
	private static int toDbAccessLevel(int calendarAccessLevel) {
		// Each listed provider value maps back to its z7 level; anything else throws
		// IllegalArgumentException, which readFolder passes on.
		switch (calendarAccessLevel) {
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
				throw new IllegalArgumentException("Unknown db calendar access level: "+calendarAccessLevel);
		}
	}
	
	@Override
	public Result deleteItem(SyncItem folderId, ItemKey itemKey, boolean s) {
		// The boolean flag is ignored; removal goes through removeItem and its sync-id lookup.
		return removeItem(folderId, itemKey);
	}
	
	@Override
	public Result deleteItemByKey(SyncItem itemKey, String emailType, boolean s)	{
		return checkItem(itemKey, emailType);
	}

    @Override
	protected void setAccount(Account account) {
    	// Held under the same lock as stop and addFolder, so they never see the account change
    	// mid-operation; the selection helpers rebuild their SQL on each call and so use the new
    	// account at once.
    	synchronized (lock) {
    		this.account = account;
		}
    	super.setAccount(account);
	}
    
    /**
	 * Add pending calendars to the calendar provider and register the
	 * content observers.
	 */
    public void syncCalendars() {
    	// Nothing happens until the account is ready; pending calendars are added before the
    	// observers are registered.
    	if(isSyncReady()) {
			markPendingCalendars();
			registerObservers();
    	}
    }
    
    
    /**
     * Add pending calendars to the calendar provider and mark them as added.
     */
    private void markPendingCalendars() {
    	Map<Integer, Z7CalendarFolder> pendingCalendars = loadPendingCalendars();
    
    	for(int localId : pendingCalendars.keySet()) {
			// A failed insert leaves added_to_cal at 0, so the next syncCalendars call tries it
			// again.
			if(insertCalendar(pendingCalendars.get(localId), localId)) {
				markCalendarAdded(localId);
			}
		}

    }
    
    private Map<Integer, Z7CalendarFolder> loadPendingCalendars() {
    	Map<Integer, Z7CalendarFolder> calendarData = new HashMap<Integer, Z7CalendarFolder>();
    	Uri uri = CalendarFolders.calendarFoldersUri;
		String[] selectionArgs = {Integer.toString(accountId)};
		String[] projection = {"local_id", "sync_data"};
		// Only this account's rows not yet in the provider are read; any exception stops reading,
		// and the calendars read so far are still returned.
		String selection = "account_id=? AND added_to_cal=0";
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("sync_data"));
					Z7CalendarFolder item = new Z7CalendarFolder((FeedEntry) DataSerializer.deserialize(data));
					calendarData.put(cursor.getInt(cursor.getColumnIndexOrThrow("local_id")), item);
				}
			}
			catch (Exception e) {
				Z7Logger.w("Z7ClientCalendarSyncDataStore", "Failed reading pending calendarfolders", e);
			}
			finally {
				cursor.close();
			}
		}
		return calendarData;
    }
    
    private void markCalendarAdded(int localId) {
    	Uri uri = CalendarFolders.calendarFoldersUri;
		String[] selectionArgs = {Integer.toString(localId)};
		ContentValues values = new ContentValues();
		values.put("added_to_cal", 1);
		// The added_to_cal=0 condition makes a repeated call touch no rows.
		String selection = "local_id=? AND added_to_cal=0";
		getContentResolver().update(uri, values, selection, selectionArgs);
    }
    
    @Override
	public void onCleanup() {
		// After the superclass cleanup, each calendar's sync_events state is read from the
		// provider and passed to the folder with false.
		super.onCleanup();
		
		Map<CalendarFolderIdentifier, Boolean> syncData = loadCalendarSyncState();
		
		getFolder().updateCalendarSyncModes(syncData, false);
		
	}

	private Map<CalendarFolderIdentifier, Boolean> loadCalendarSyncState() {
		Map<CalendarFolderIdentifier, Boolean> map = new HashMap<CalendarFolderIdentifier, Boolean>();
		
		// Includes every calendar of the account, the default calendar too; handles come from
		// createCalendarHandle and are null in single-calendar mode.
		Cursor cursor = getContentResolver().query(Calendars.calendarsUri, SYNC_PROJECTION, accountSelection(), null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					putCalendarSync(cursor, map);
				}
			} finally {
				cursor.close();
			}
		}
		
		return map;
	}
}
