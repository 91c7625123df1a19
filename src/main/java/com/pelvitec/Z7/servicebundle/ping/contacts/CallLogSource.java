/*
 * Keeps this source's rows in the events table in step with the device call log. Each review runs
 * under the inherited lock. It first deletes events whose call is gone. It then reads calls newer
 * than a cutoff and matches each number to a device contact. It queues one insert per call not yet
 * stored and applies the inserts as one batch. It then advances the last event date and marks
 * events acknowledged when no missed call is still unviewed on the handset. Reviews run either on
 * the caller's thread through processBundle or on a new ReviewThread through handleMessage and
 * initialize.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.BundleSource;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

public class CallLogSource extends SourceModule {
	private static final String[] PROJECTION = { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
		CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NEW };

	public CallLogSource(long srcId, String name, long lastEventDate, ArrayList<BundleSource> triggers, Context context, PingWakeLockOwner wlo) {
		super(srcId, name, lastEventDate, triggers, context, wlo);
	}

	@Override
	public void processBundle(Bundle data) {
		// Runs on the caller's thread and resumes from the stored lastEventDate, so only calls
		// newer than the last reviewed one are read.
		reviewCallLog(lastEventDate);
	}

	@Override
	public void handleMessage(Message msg) {
		// Ignores lastEventDate and rereads the whole relevance period on a background thread;
		// calls already stored are skipped by the event key check in queueContactEvent.
		long cutoff = System.currentTimeMillis() - PingUtils.getRelevancePeriod(context);
		reviewInBackground(cutoff);
	}

	@Override
	public void initialize() {
		long cutOff = System.currentTimeMillis() - PingUtils.getRelevancePeriod(context);

		// Clamps the start point so a long-idle source never reads beyond the relevance period,
		// e.g. now 1,000,000 and period 100,000 give cutoff 900,000, so a stored 850,000 is raised
		// to 900,000, while 950,000 is kept.
		if( cutOff > lastEventDate ) {
			lastEventDate = cutOff;
		}

		reviewInBackground(lastEventDate);
	}

	/**
	 * Each call starts a new thread, so several reviews can be pending at once; they contend for
	 * the lock taken in reviewCallLog.
	 */
	public void reviewInBackground(long lastEventDate) {
		ReviewThread callLogThread = new ReviewThread(this,lastEventDate);
		callLogThread.start();
	}

	public void reviewCallLog(long cutOff) {
		// A destroyed module does nothing and takes no lock.
		if( !destroyed ) {
			// Held until the outer finally, which also runs on the early return inside the loop,
			// so every path that locks also unlocks.
			lock.lock();
			Cursor c = null;
			ArrayList<ContentProviderOperation> operations = null;
			Date cutOffLocal = new Date(cutOff);
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "CallLogSourceModule",
						"reviewSourceDatabase for events greater than: " + cutOffLocal.toLocaleString());
			}

			// Runs before new calls are read, and inside the lock, so stale events are removed
			// before any inserts for this pass.
			removeDeletedCalls();
			try {
				setBusy(true);

				Date cutOffForLogsLocal = new Date(cutOff);
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "CallLogSourceModule",
							"getting call log for events greater than " + cutOffForLogsLocal.toLocaleString());
				}

				// The comparison is strict, so a call whose date equals the cutoff, such as the
				// last one already reviewed, is not read again; ascending order makes the final
				// row the newest.
				c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, "date > " + cutOff, null,
						"date ASC");
				if (c != null && c.moveToNext()) {
					operations = new ArrayList<ContentProviderOperation>();
					long callTime;
					do {
						if( destroyed ) {
							// stop without applying queued events; finally releases the cursor and the lock
							return;
						}
						callTime = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
						Date callTimeLocal = new Date(callTime);
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "CallLogSourceModule",
									"Reviewing call with local time: " + callTimeLocal.toString());
						}

						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "CallLogSourceModule",
									"Reviewing call with GMT time  : " + callTimeLocal.toGMTString());
						}

						String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
						long callId = c.getLong(c.getColumnIndex(CallLog.Calls._ID));
						Uri contactUriForNumber = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(number));
						Cursor contactNumberCursor = null;
						// Errors for one call are logged and skipped here so the rest of the
						// cursor is still processed.
						try {
							contactNumberCursor = context.getContentResolver().query(contactUriForNumber,
									PingConstants.contactBasicProjection, null, null, null);

							// Might be null here, when from number does not represent a contact, or rather the device does
							// not have a representation of that number in its base contact set.
							if (contactNumberCursor != null && contactNumberCursor.moveToNext()) {
								long contactId = contactNumberCursor.getLong(contactNumberCursor
										.getColumnIndex(ContactsContract.PhoneLookup._ID));
								String displayName = contactNumberCursor.getString(contactNumberCursor
										.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
								// Outgoing calls are always queued as not new, whatever the NEW
								// column holds.
								boolean isNewMsg = (c.getInt(c.getColumnIndex(CallLog.Calls.NEW)) == 1) ? true : false;

								int type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));

								queueContactEvent(contactId, displayName, number, type, callTime,
										type == CallLog.Calls.OUTGOING_TYPE ? false : isNewMsg,
												buildEventKey(number, callId, callTime), operations);
							}
							else {
								if (Z7Logger.isLoggable(Level.FINEST)) {
									Z7Logger.log(Level.FINEST, "CallLogSourceModule",
											"could not match number to the device contacts for number (not an error): "
											+ number);
								}
							}
						} catch (Exception e) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.log(Level.SEVERE, "CallLogSourceModule",
										"exception while fetching contact: ", e);
							}
						} finally {
							if (contactNumberCursor != null) {
								contactNumberCursor.close();
							}
						}

					} while (c.moveToNext());
					// Inserts are applied in one batch only after the whole cursor is read, so a
					// destroyed return in the loop applies none of them.
					if( operations.size() > 0 ) {
						applyOperations(operations);
					}
					// callTime holds the date of the last row, which by the ascending sort is the
					// newest call, so the next processBundle starts after it; this happens even
					// when no number matched a contact.
					updateLastEventDate(callTime);
				}
				//mark missed calls as retrieved on device if needs be
				acknowledgeMissedCalls();
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "CallLogSourceModule", "exception fetching call log: ", e);
				}
			} finally {
				if (c != null) {
					c.close();
				}
				setBusy(false);
				lock.unlock();
			}
		}
	}

	/**
	 * Builds key for event so that model can match events to source table changes.
	 */
	private String buildEventKey( String number, long id, long messageDate ) {
		// Only the number and call id form the key, e.g. number 5551234 and id 42 give
		// "5551234::42"; messageDate does not affect it, so the same call always maps to the same
		// key.
		return number + "::" + id;
	}

	/**
	 * Queues the operation to insert the contact event.
	 */
	private void queueContactEvent(long contactId, String contactname, String number, int type, long eventDate, boolean isNew,
			String eventKey, ArrayList<ContentProviderOperation> operations) {
		// Calls whose key is already stored are skipped, which keeps overlapping reviews from
		// inserting duplicates.
		if( !hasEventKey(eventKey) ) {
			long score = PingUtils.getRelevanceForContact(contactId, context);

			Date contactTimeLocal = new Date(eventDate);

			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "CallLogSourceModule", "associating number " + number + " with "
						+ contactname + " @ " + contactTimeLocal.toLocaleString());
			}

			// Name and number joined by one space, e.g. "Ann 5551234".
			String scoreText = contactname + " " + number;

			ContentValues values = PingValues.createCallEventValues(score, sourceId, eventKey, eventDate, scoreText, !isNew, type);

			// Only queued here; the caller applies the batch.
			operations.add(ContentProviderOperation.newInsert(PingEvents.eventsUri).withValues(values).build());
		}
	}

	/** Update the acknowledged flag based on if there are any missed calls that have not been viwed on the phone
	 *  yet
	 */
	private void acknowledgeMissedCalls()
	{
		// See if there are any missed calls on the phone to ack.  
		Cursor missedCallsCursor = null;
		int count = 0;
		try
		{
			// Selects missed calls whose NEW flag is 1, meaning they are not yet viewed on the
			// handset.
			String[] args = {Integer.toString(CallLog.Calls.MISSED_TYPE), "1"};
			missedCallsCursor = context.getContentResolver().query( 
					CallLog.Calls.CONTENT_URI,
					 null, "type = ? AND new = ?", args, "date DESC ");
			// We shouldn't report missed calls as acknowledged if a person hasn't viewed
			// the call on the handset
			if( missedCallsCursor != null )
			{
				count = missedCallsCursor.getCount();
			}
		} catch( Exception e ) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "CallLogSourceModule", "exception obtaining missed call count: ", e );
			}
		} finally {
			if( missedCallsCursor != null ) {
				missedCallsCursor.close();
			}
		}
			
		// If the query threw, count stays 0 and the update below still runs.
		if( count == 0 ) // There aren't any missed calls unviewed on the handset so whatever we have is fine
		{
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			ContentValues values = new ContentValues();
			values.put( "acknowledged", 1 );
			try
			{
				// Marks every still-unacknowledged event of this source as acknowledged in one
				// update.
				ContentProviderOperation cpo = 
							ContentProviderOperation.newUpdate(PingEvents.eventsUri)
								.withValues(values)
									.withSelection("fk_source_id = ? AND acknowledged = ?",
										new String[] {String.valueOf(sourceId), "0"}).build();
				operations.add(cpo);
			} catch( Exception e ) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "CallLogSourceModule", "exception while updating acks: ", e);
				}				
			}
			if( operations.size() > 0 )
			{
				applyOperations( operations );
			}
		}
	}	
	/**
	 * If a call is deleted from the source table, then remove from event table.
	 */
	protected void removeDeletedCalls() {
		Cursor c = null;

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		try {
			// Reads the key of every event this source has stored, whatever its date.
			c = context.getContentResolver().query(PingEvents.eventsUri, new String[] {"source_key"},
					"fk_source_id = ?",
					new String[] { sourceId + "" }, null);

			if (c != null && c.moveToFirst()) {
				do {
					String key = c.getString(0);

					// The second element of the split key is used as the call log _ID to look up.
					ArrayList<String> separated = PingUtils.splitDelimited(key);

					Cursor c2 = null;
					try {
						c2 = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
								new String[] { CallLog.Calls._ID }, CallLog.Calls._ID+ "= ?",
								new String[] { separated.get(1) }, null);

						// A missing or empty result means the call no longer exists, so its event
						// is queued for deletion by key.
						if ( c2 == null || !c2.moveToFirst()) {
							if (Z7Logger.isLoggable(Level.INFO)) {
								Z7Logger.log(Level.INFO, "CallLogSourceModule",
										"deleting call log event as it is no longer in its source table: " + key);
							}
							// Yield is allowed so the provider may yield its transaction between
							// these deletes in a long batch.
							ContentProviderOperation cpo = ContentProviderOperation.newDelete(Uri.withAppendedPath(PingEvents.sourceKeyUri, key))
									.withYieldAllowed(true)
									.build();
							operations.add(cpo);
						}
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "CallLogSourceModule", "exception while checking for deleted calls: ", e);
						}
					} finally {
						if (c2 != null) {
							c2.close();
						}
					}
				} while (c.moveToNext());

			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "CallLogSourceModule",
						"exception while checking for deleted sms: ", e);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if( operations.size() > 0 )
		{
			applyOperations(operations);			
		}
	}
}
