/*
 * Mirrors the native Android address book into the ping contacts table. A contacts-change bundle
 * schedules a review alarm three minutes out, replacing any pending one. Both initialize and that
 * alarm call sendWhat(3), and handleMessage, which never inspects the message, runs the review: it
 * walks every named native contact, fingerprints each with two CRC32 values, queues inserts or
 * updates and applies them as one batch. Ping rows whose native contact no longer exists are then
 * deleted, and an initialize or review-all-sources request follows. The static reviewingContacts
 * flag keeps alarms from starting another review while one runs.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactAction;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.zip.CRC32;

public class ContactsSourceModule extends SourceModule {

	/**
	 * Static, so it is shared by every instance; set for the whole of handleMessage and read by
	 * onAlarm to drop alarms that arrive mid-review.
	 */
	private static boolean reviewingContacts = false;
	/**
	 * Stays true until a review gets past the delete step, so the first finished review requests
	 * an initialize instead of a review of all sources.
	 */
	private boolean initialSync = true;
	/**
	 * Remembers the latest review alarm so scheduleReview can cancel it, collapsing a burst of
	 * change notifications into one review.
	 */
	private PendingIntent pendingReview = null;
	
	public ContactsSourceModule(long id, String name, long lastSuccess, ArrayList batchOperations, Context context, PingWakeLockOwner wakeLockOwner) {
		super(id, name, lastSuccess, batchOperations, context, wakeLockOwner);

		// Uses the same action string as the broadcast built in scheduleReview, so the delayed
		// alarm comes back to this module.
		IntentFilter filter = new IntentFilter("com.valrevio.Z7.ping.contactsReview");
		registerReceiver(filter);
	}

	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void processBundle(Bundle bundle) {
		if (!destroyed) {
			try {
				setBusy(true);

				// A null src_action marks a contacts-change notification; any other action is only
				// logged and otherwise ignored.
				String intentAction = bundle.getString("src_action");
				if (intentAction == null) {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ContactsSourceModule", "changes detected in contacts database");
					}
					scheduleReview();
				} else {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "ContactsSourceModule", "unhandled intent: " + intentAction);
					}
				}
			} finally {
				setBusy(false);
			}
		}
	}

	@Override
	public void initialize() {
		// Starts a review at once on startup, without the three-minute delay that change
		// notifications get.
		sendWhat(3);
	}
	
	/**
	 * Synchronized so two notifications cannot both cancel the old alarm and leave two alarms set.
	 * Example: changes at 0 s and 60 s cancel the first alarm, so the single review fires at 240
	 * s.
	 */
	private synchronized void scheduleReview() {
		if (pendingReview != null) {
			cancelAlarm(pendingReview);
			pendingReview = null;
		}

		// translate to broadcast intent
		Intent recoveryIntent = new Intent("com.valrevio.Z7.ping.contactsReview");
		// FLAG_CANCEL_CURRENT replaces any existing pending intent for this action, matching the
		// explicit cancel above.
		pendingReview = PendingIntent.getBroadcast(context, 0, recoveryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 3 * 60 * 1000 = 180000 ms, three minutes.
		scheduleAlarm(pendingReview, 3 * 60 * 1000);
	}
	
	@Override
	protected void onAlarm(Intent intent) {
		String action = intent.getAction();
		// An alarm arriving during a review is dropped rather than queued; no new alarm is
		// scheduled for it.
		if (action!=null && action.equals("com.valrevio.Z7.ping.contactsReview") && !reviewingContacts) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ContactsSourceModule", "reviewing native address book for updates/adds");
			}
			sendWhat(3);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (!destroyed) {
			// The lock keeps reviews from overlapping; the finally block releases it on every
			// path, including the early return below.
			lock.lock();

			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ContactsSourceModule", "reviewing native contact..." );
			}

			ArrayList batchOperations = new ArrayList();
			Cursor cursor = null;
			// Set before the query and cleared in finally, so an exception or early bail-out never
			// leaves alarms blocked.
			reviewingContacts = true;
			
			try {
				setBusy(true);
				
				// Get All native Contacts
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						PingConstants.contactDetailsProjection, "DISPLAY_NAME != ''", null,
						"DISPLAY_NAME ASC");
				
				// Collects the ping row ids of existing rows matched in this pass; new inserts
				// return 0 and are not added.
				HashSet idHash = new HashSet(cursor != null ? cursor.getCount() : 0);
				
				if (cursor != null && cursor.moveToFirst()) {

					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "ContactsSourceModule", "contact count: " + cursor.getCount());
					}

					while (!cursor.isAfterLast() ) {
						if (!destroyed) {
							String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
							long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
							String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							
							boolean starred = (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1);
							// Names starting with * or # are skipped, so their ping rows are
							// absent from idHash; deleteStaleContacts still keeps those rows while
							// the native contact exists.
							if ((!contactName.startsWith("*")) && (!contactName.startsWith("#"))) {
								long id = processContact(contactLookupKey, contactId, contactName, starred, batchOperations);
								if (id > 0)
									idHash.add(id);
							}else {
								if (Z7Logger.isLoggable(Level.FINE)) {
									Z7Logger.log(Level.FINE, "ContactsSourceModule", "ignoring contact: " + contactName);
								}
							}
							cursor.moveToNext();
						} else {
							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST, "ContactsSourceModule", "we are being destroyed... bail");
							}
							// Returning inside try still runs finally, which closes the cursor,
							// clears the flag and unlocks; the queued operations are discarded and
							// no deletes run.
							return;
						}
						
					} 
					// Only reached when the query returned rows; with an empty address book the
					// code goes straight to the delete check.
					applyOperations(batchOperations);
				}
				
				
				// Runs even when the cursor was null or empty; then idHash is empty and every ping
				// row is checked against the native store.
				int numDeletes = deleteStaleContacts(idHash);
				announceContacts();
				// The first review asks for an initialize; later ones ask for a review of all
				// sources only when an add or update was queued.
				if (initialSync){
					initialSync = false;
					PingUtils.requestInitialize(context);
				} else {
					if (batchOperations.size()>0){
						PingUtils.requestReviewAllSources(context);
					}
				}

				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "ContactsSourceModule", "Contact Add/Update :" + batchOperations.size() + "  Deletes: " + numDeletes);
				}

			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while reading native contacts store", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				reviewingContacts = false;

				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "ContactsSourceModule", "reviewing native contacts... done" );
				}

				setBusy(false);
				
				lock.unlock();
			}
		}

	}


    /**
	 * Adds or updates the ping contact entry for a native contact.
	 * @return the row id of the existing ping contact, otherwise 0
	 */
	private long processContact(String lookupKey, long contactId, String contactName, boolean fav, ArrayList batchOperations) {
		Cursor serverCursor = null;
		long pingContactRowId = 0;
		// Both CRCs are computed before the lookup, so each contact costs an email and phone query
		// even when unchanged.
		long contactDetailCrc = computeSourceCrc(contactName, contactId);
		long favoriteCrc = computeFavoriteCrc(contactName, fav); 
		
		try {
			// Check if a Ping Entry already exists for that contact
			serverCursor = context.getContentResolver().query(
					PingContactsContract.PING_CONTACTS_URI, PingConstants.contactStateProjection,
					"contact_id = ?", new String[]{String.valueOf(contactId)}, null);
			if ((serverCursor != null) && serverCursor.moveToFirst()) {
				pingContactRowId = serverCursor.getLong(serverCursor
						.getColumnIndex("_id"));
				// Columns 0 and 1 of contactStateProjection are read as favorite CRC then source
				// CRC, so that projection's order must match.
				long serverFavCrc = serverCursor.getLong(0);
				long serverSrcCrc = serverCursor.getLong(1);
				
				/* We found the contact in the PingContacts table, check the details to see if 
				 * we need to kick off an update
				 */
				if (contactDetailCrc != serverSrcCrc || favoriteCrc != serverFavCrc) {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ContactsSourceModule", "change detected for a contact");
					}
					
					pingContactRowId = serverCursor.getLong(serverCursor.getColumnIndex("_id"));
					
					ContentValues pingContactCV = PingValues.createContactValues(
							favoriteCrc,
							contactDetailCrc,
							contactName,
							lookupKey,
							fav,
							0,
							!(contactDetailCrc == serverSrcCrc));
					ContentProviderOperation op = ContentProviderOperation.newUpdate(PingContactsContract.PING_CONTACTS_URI)
							.withValues(pingContactCV)
							.withSelection("_id = ?", new String[]{String.valueOf(pingContactRowId)})
							.build();
					batchOperations.add(op);
					
					if (contactDetailCrc != serverSrcCrc) {
						// Runs immediately rather than in the batch, so the events are removed
						// before the queued update is applied.
						deleteEventsForContact(pingContactRowId);
					}			
				}
			} else {
					// New contact

					// If the contact's only raw contact comes from the Twitter app, don't insert this contact
					Cursor cursor = null;
					try {
						cursor = context.getContentResolver().query(
								android.provider.ContactsContract.RawContacts.CONTENT_URI,
								new String[] {android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE },
								android.provider.ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { contactId + "" }, null);
						// Only a contact with exactly one raw contact is checked; one merged with
						// other accounts is kept.
						if(cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
							String account = cursor.getString(0);
							if(account.startsWith("com.twitter")) {
								if (Z7Logger.isLoggable(Level.FINE)) {
									Z7Logger.log(Level.FINE, "ContactsSourceModule", "standalone twitter contact; not including this contact: " + contactName);
								}			
								// Returning 0 queues nothing and keeps the contact out of idHash.
								return 0;
							}
						}
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while reading raw contacts table: ", e);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					
					ContentValues summaryCV = PingValues.createContactSummaryValues(lookupKey, 
							contactId, 
							contactName, 
							PingUtils.getImPresenceForContact(contactId, context),
							favoriteCrc,
							contactDetailCrc,
							fav);

					ContentProviderOperation op = ContentProviderOperation.newInsert(PingContactsContract.PING_CONTACTS_URI)
							.withValues(summaryCV).build();

					// The insert is still queued when the CRC is 0; the case is only logged.
					if (favoriteCrc == 0) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "crc cannot be 0");
						}
					}
					batchOperations.add(op);
					// New rows return 0, so the caller leaves them out of idHash; they survive
					// deletion because their native contact exists.
					pingContactRowId = 0;
				}

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while fetching ping contact: ", e);
			}
		} finally {
			if (serverCursor != null) {
				serverCursor.close();
			}
		}
		
		return pingContactRowId;
	}


	/**
	 * When the source CRC of a contact changes, delete the events for this contact.
	 */
	private void deleteEventsForContact(long contactId) {				
			
		// The argument is a ping contact row id, appended to the events URI to select that
		// contact's events.
		Uri uri = ContentUris.withAppendedId(PingEvents.idUri, contactId);
		try {
			int rowsDeleted = context.getContentResolver().delete(uri, null, null);
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ContactsSourceModule", "deleted " + rowsDeleted + " events for contact due to source event CRC change");
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "Error in deleteAllEventsFor " + contactId);
			}
		}
		
	}

	
	/**
	 * Delete Contacts which are no longer available on the native store
	 * @param idHash -Contain the list for processed contacts
	 * @return number of delete operations
	 */
	protected int deleteStaleContacts(HashSet idHash) {
		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "ContactsSourceModule", "checking for deletes - enter");
		}


		//Check for deleted Contacts.
		ArrayList userOperations = new ArrayList();
		Cursor serverCursor = null;
		try {
			serverCursor = context.getContentResolver().query(PingContactsContract.PING_CONTACTS_URI,
					PingConstants.idContactProjection, null, null, null);
			if (serverCursor != null && serverCursor.moveToFirst()) {
				do {
					// Column 0 is the ping row id and column 1 the native contact id, per
					// idContactProjection.
					long pContactId = serverCursor.getLong(0);
					long apekContactId = serverCursor.getLong(1);
					// A row is deleted only when it was not matched this pass and its native
					// contact is also gone, so skipped or newly inserted contacts stay.
					if( !idHash.contains(new Long(pContactId))) {
						if(!AddressBookUtils.contactExists(apekContactId, context)) {
							ContentProviderOperation op = ContentProviderOperation
							.newDelete(PingContactsContract.PING_CONTACTS_URI)
							.withSelection("_id = ?", new String[] { pContactId + "" })
							.withYieldAllowed(true).build();
							userOperations.add(op);
						}
					}
				} while (serverCursor.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while checking for deleted contacts: ", e);
			}
		} finally {
			if (serverCursor != null) {
				serverCursor.close();
			}
		}

		if (userOperations.size() > 0) {
			// Applied as a batch separate from the add/update batch in handleMessage.
			applyOperations(userOperations);
		}
	
		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "ContactsSourceModule", "checking for deletes - exit");
		}

		// Returns the number of queued deletes, which handleMessage only logs.
		return userOperations.size();
	}

	
	/**
	 * Compute the source CRC of the contact from its email addresses and phone numbers. 
	 * The computed CRC will be used to detect change in the details.
	 */
	private long computeSourceCrc(String contactName, long contactId) {
		// The name is used only in the log message; the CRC covers emails then phone numbers,
		// concatenated without separators, so reordering the query results changes it.
		String pContact = new String();
		ArrayList lEmailAddresses = AddressBookUtils.queryEmailAddresses(contactId, context);
		ArrayList lPhoneNumbers = AddressBookUtils.queryPhoneNumbers(contactId, false, false, context, null);
		
		for(int i =0; i< lEmailAddresses.size(); i++){
			pContact += ((ContactAction)lEmailAddresses.get(i)).getAddress();
		}
		for(int i =0; i< lPhoneNumbers.size(); i++){
			pContact += ((ContactAction)lPhoneNumbers.get(i)).getAddress();
		}
		
		// Compute the CRC	
		CRC32 crc = new CRC32();
		// Stays 0 if encoding or hashing throws, so the stored source CRC would then be 0.
		long result = 0;
		
		try {
			crc.update(pContact.getBytes("UTF-8"));
			result = crc.getValue();
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while computing source module relevance crc: ", e);
			}
		}
		
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ContactsSourceModule", "Sources CRC for contact " + contactName + " is " + result + " source string: " + pContact);
		}
		
		return result;
	}

	/**
	 * Computes the CRC of the contact name together with whether the contact is starred,
	 * so the CRC changes when the starred state changes.
	 * @return CRC
	 */

	private long computeFavoriteCrc(String contactName, boolean fav){
		// Example: name "Ann" starred gives "Annfav:true"; renaming the contact also changes this
		// CRC, triggering an update without deleting events.
		String pContact = new String(contactName);
		pContact += "fav:"+fav;
		// Compute the CRC	
		CRC32 crc = new CRC32();
		long result = 0;
		
		try {
			crc.update(pContact.getBytes("UTF-8"));
			result = crc.getValue();
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ContactsSourceModule", "exception while computing crc: ", e);
			}
		}
		
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ContactsSourceModule", "CRC for contact " + contactName + " is " + result + " source string: " + pContact);
		}
		
		return result;
	}
	
	private void announceContacts() {
		// The flag is read from the ping chat account's preferences and defaults to false, so the
		// subscription check runs only when explicitly enabled.
		int pingAccountId = PingAccounts.getPingChatAccountId(context);
		boolean enabled = PreferencesProvider.forAccount(context, pingAccountId).getBoolean("hidden_preference_announce_contacts", false);
		if (enabled) {
			PingUtils.requestSubscriptionCheck(context);
		}
	}
}
