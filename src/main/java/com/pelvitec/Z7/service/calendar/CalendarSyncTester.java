/*
 * Probes whether the calendar provider supports sync for a given account type. On SDK 8 and later
 * it only checks that the events table can be queried with the sync-adapter flag. On older
 * versions it then runs a live test: it adds a test account with a calendar and one event, adds
 * and removes a second account of the same type while waiting on account-update callbacks
 * delivered on its own handler thread, and passes only if the first account's event still returns
 * exactly one row. The latches count down from one and are never reset, so a second live run on
 * one instance would not wait.
 */
package com.pelvitec.Z7.service.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.calendar2.CalendarProvider;
import com.pelvitec.Z7.service.calendar2.Calendars;
import com.pelvitec.Z7.service.calendar2.Events;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

class CalendarSyncTester {

	private final Account testAccount;
	/**
	 * Package-visible so AccountAddedListener and AccountRemovedListener, built in field
	 * initializers, can check update lists for it.
	 */
	final Account         secondAccount;
	private final AccountManager accountManager;
	private Context context;

	OnAccountsUpdateListener addListener = new AccountAddedListener(this); 
	private Handler handler;
	private Uri calendarUri;

	private Uri eventUri;

	private CountDownLatch addLatch;

	OnAccountsUpdateListener removeListener = new AccountRemovedListener(this);

	private CountDownLatch removeLatch;

	CalendarSyncTester(String accountType, Context context) {
		this.context = context;
		testAccount = new Account("__test_acc_1", accountType);
		secondAccount = new Account("__test_acc_2", accountType);
		accountManager = AccountManager.get(this.context);
		addLatch = new CountDownLatch(1);
		removeLatch = new CountDownLatch(1);
	}

	public boolean checkSyncAvailable()
	{
		boolean result = canQueryCalendar();
		if(!CalendarProvider.isSdkAtLeast8 && result)
		{
			Z7Logger.finest("CalendarAvailabilityTester", "executing calendar sync test...");
			result = runSyncTest();
		}
		else {
			Z7Logger.finest("CalendarAvailabilityTester", "calendar sync test execution not required (FROYO+)");
		}
		return result;
	}

	public boolean canQueryCalendar() {
		boolean result = false;
		Cursor c = null;

		// SDK 8 and later query the events table; older versions query the deleted-events table,
		// both with the sync-adapter flag.
		android.net.Uri deletedEvents = CalendarProvider.isSdkAtLeast8 ? ClientCalendarSyncDataStore
				.withSyncAdapterFlag(Events.eventsUri) :

		ClientCalendarSyncDataStore
				.withSyncAdapterFlag(Events.deletedEventsUri);
		try {
			// An empty projection is enough, since only whether a cursor comes back matters; any
			// exception from the query counts as unsupported.
			c = context.getContentResolver().query(deletedEvents,
					new String[0], null, null, null);
			result = (c != null);
		} catch (Exception e) {
			Z7Logger.info("CalendarAvailabilityTester",
					"The device does not support calendar sync", e);
		} finally {

			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	private boolean runSyncTest() {
		boolean result = false;
		
		// Must run before listeners are registered, because their callbacks are delivered on this
		// thread while the calling thread blocks on the latches.
		startHandlerThread();
		addTestAccount();
		try {
		
			try {
				insertTestCalendar();

				insertTestEvent();
	
			} catch (Exception e) {
				// Any insert failure, including the null-URI exception from insertTestEvent, ends
				// the test as unavailable; the outer finally still removes the test account.
				Z7Logger.warning("CalendarAvailabilityTester", "Interrupted while adding calendar/event for first account", e);
				return false;
	
			}
	
			// Registering before the add keeps the second account's update from arriving
			// unobserved; the false flag skips an immediate callback with the current accounts.
			registerAddListener();
			addSecondAccount();
			try {
				// Waits with no timeout until the add listener or addSecondAccount counts the
				// latch down.
				awaitAddAccount();
			} catch (InterruptedException e) {
				Z7Logger.warning("CalendarAvailabilityTester", "Interrupted while waiting for account add", e);
				// The second account may already exist here, so it is removed before giving up.
				removeSecondAccount();
				return false;
			} finally {
				unregisterAddListener();
			}
	
			registerRemoveListener();
			removeSecondAccount();
			try {
				awaitRemoveAccount();
			} catch (InterruptedException e) {
				Z7Logger.warning("CalendarAvailabilityTester", "Interrupted while waiting for account remove", e);
				return false;
			} finally {
				unregisterRemoveListener();
			}
			
			// Reached only after both waits complete; the event must still exist exactly once.
			result = hasSingleEvent();
		} finally {
			// Runs on every exit, including the early returns, so the test account and the handler
			// thread are cleaned up each time.
			removeTestAccount();
			stopHandlerThread();
		}
		return result;
	}

	private void startHandlerThread() {
		HandlerThread t = new HandlerThread("CalTst");
		t.start();
		handler = new Handler(t.getLooper());
	}

	private void stopHandlerThread() {
		Looper l = handler.getLooper();
		// Quitting the looper ends the thread started in startHandlerThread, which must have run
		// first.
		l.quit();
	}

	private boolean hasSingleEvent() {
		boolean result = false;
		// A null cursor counts as failure.
		Cursor requery = context.getContentResolver().query(eventUri, new String[0], null, null, null);
		if (requery != null) {
			try {
				result = (requery.getCount() == 1);
			} finally {
				requery.close();
			}
		}
		return result;
	}

	private void addTestAccount() {
		accountManager.addAccountExplicitly(testAccount, null, null);
	}

	private void removeTestAccount() {
		accountManager.removeAccount(testAccount, null, null);
	}

	private void addSecondAccount() {
		if (!accountManager.addAccountExplicitly(secondAccount, null, null)) {
			// The account already exists, so no update will arrive for it.
			signalAccountAdded();
		}
	}

	private void removeSecondAccount() {
		accountManager.removeAccount(secondAccount, null, null);
	}

	protected void registerAddListener() {
		accountManager.addOnAccountsUpdatedListener(addListener, handler, false);
	}

	protected void unregisterAddListener() {
		accountManager.removeOnAccountsUpdatedListener(addListener);
	}

	protected void registerRemoveListener() {
		accountManager.addOnAccountsUpdatedListener(removeListener, handler, false);

	}

	protected void unregisterRemoveListener() {
		accountManager.removeOnAccountsUpdatedListener(removeListener);

	}

	private void insertTestEvent() {
		Uri insertEventsUri = ClientCalendarSyncDataStore.withSyncAdapterFlag(Events.eventsUri);
		ContentValues values = new ContentValues();
		values.put("_sync_account", testAccount.name);
		values.put("_sync_account_type", testAccount.type);
		// Links the event to the calendar inserted just before; insertTestCalendar must run first
		// to set calendarUri.
		values.put("calendar_id", ContentUris.parseId(calendarUri));
		values.put("dtstart", new Date().getTime());
		values.put("duration", "PT1M");
		values.put("hasAlarm", 0);
		values.put("hasExtendedProperties", 0);
		values.put("allDay", 0);
		values.put("_sync_dirty", 0);
		values.put("_sync_id", "1");
		values.put("title", "testEvent");
		eventUri = context.getContentResolver().insert(insertEventsUri, values);
		Z7Logger.finest("CalendarAvailabilityTester", "event created: " + eventUri);
		if (eventUri == null) {
			throw new IllegalStateException("event insert returned no uri");
		}

	}

	private void insertTestCalendar() {
		Uri calendarUri = ClientCalendarSyncDataStore.withSyncAdapterFlag(Calendars.calendarsUri);
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		values.put("access_level", 700);
		values.put("displayName", "__test_calendar");
		values.put("name", "__test_calendar");
		values.put("selected", 0);
		values.put("_sync_account", testAccount.name);
		values.put("_sync_account_type", testAccount.type);
		// The local calendarUri shadows the field; the inserted row's URI goes into the field for
		// insertTestEvent.
		this.calendarUri = context.getContentResolver().insert(calendarUri, values);
		Z7Logger.finest("CalendarAvailabilityTester", "calendar created: " + this.calendarUri);

	}

	private void awaitAddAccount() throws InterruptedException {
		addLatch.await();
	}

	final void signalAccountAdded() {
		addLatch.countDown();
	}

	private void awaitRemoveAccount() throws InterruptedException {
		removeLatch.await();
	}

	final void signalAccountRemoved() {
		removeLatch.countDown();
	}

}
