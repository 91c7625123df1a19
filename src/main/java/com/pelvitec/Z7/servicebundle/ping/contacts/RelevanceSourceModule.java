/*
 * Maintains a relevance score on each ping contact and prunes old events. A message with what 2
 * runs checkRelevanceRecalcs, which collects contacts whose relevance_state is 0 and broadcasts
 * their ids with the CALCULATE_RELEVANCE action, then prunes events when the stored last prune
 * date is old enough. A CALCULATE_RELEVANCE bundle reaches recalculateRelevance, which builds one
 * update per contact and applies them in one batch, setting relevance_state to 1. A prune that
 * deletes rows sends what 2 again, so the check repeats. The destroyed flag and the lock come from
 * SourceModule; destroyed stops the work and the lock serializes it per contact.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

public class RelevanceSourceModule extends SourceModule {

	public RelevanceSourceModule(long sourceId, String sourceKey,
			long incomingEventsId, ArrayList op, Context context,
			PingWakeLockOwner lockOwner) {
		super(sourceId, sourceKey, incomingEventsId, op, context,
				lockOwner);
	}

	@Override
	public void processBundle(Bundle intent) {
		String action = intent.getString("src_action");
		
		// Bundles with no action are ignored rather than failing in equals.
		if(action == null){
			return;
		}
		
		if (action.equals("com.valrevio.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE"))
			recalculateRelevance(intent);
		else if (action.equals("com.valrevio.Z7.service.servicebundle.ping.EVENT_ADDED"))
			handleEventAdded(intent);
	}

	private void handleEventAdded(Bundle intent) {

	}

	@Override
	public void onOtherMessage(Message msg) {
		switch (msg.what) {
		case 2:
			checkRelevanceRecalcs();
			break;
		}
	}

	@Override
	public void handleMessage(Message msg) {

	}

	@Override
	public void initialize() {
	}

	/*
	 * Recalculate the relevance of every contact id in the bundle and apply
	 * the updates in one batch.
	 */
	private void recalculateRelevance(Bundle intent) {

		// Uses the same key that checkRelevanceRecalcs puts in its broadcast extra.
		long[] contactIdArray = intent
				.getLongArray("contact_id_array");
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		for (int i = 0; i < contactIdArray.length; i++) {

			// A destroy stops the loop, but updates already built are still applied below.
			if (destroyed)
				break;

			addContactRelevance(operations, contactIdArray[i]);
		}

		// An empty id array, or contacts that were all missing, leaves nothing to apply, so no
		// batch is sent.
		if (operations.size() > 0)
			applyOperations(operations);
	}

	/*
	 * Relevance of a contact is the date of its most recent event, plus 1000
	 * if it is a favorite, plus the number of its events. The update that
	 * stores it and marks the contact as calculated is added to opArray.
	 */
	private void addContactRelevance(ArrayList<ContentProviderOperation> opArray,
			long contactId) {

		// Taken before the try so the finally always pairs it with unlock, including the early
		// return on destroyed, which is checked again under the lock.
		lock.lock();

		Cursor c = null;
		ContentValues values;

		try {

			if (destroyed)
				return;

			Uri uri = ContentUris.withAppendedId(PingContactsContract.PING_CONTACTS_URI, contactId);

			c = context.getContentResolver().query(uri,
					new String[] { "favorite" }, null, null, null);

			if (c != null && c.moveToNext()) {

				// Any nonzero favorite value counts as a favorite.
				boolean isFavorite = (c.getInt(0) == 0 ? false : true);
				Cursor cChecker = null;
				long lDateSent = 0;

				try {

					// which event is the most recent
					cChecker = context
							.getContentResolver()
							.query(PingEvents.eventsUri,
									new String[] { "date" },
									"fk_contact_id = ?",
									new String[] { String.valueOf(contactId) },
									"date DESC");

					// count is the number of events for the contact; with no events lDateSent
					// stays 0 and the relevance is only the favorite bonus.
					long count = cChecker.getCount();

					if (cChecker.moveToFirst())
						lDateSent = cChecker.getLong(cChecker
								.getColumnIndex("date"));

					// Example: a latest event date of 5000, a favorite contact and 3 events give
					// 5000 + 1000 + 3 = 6003.
					long relevance = lDateSent + (isFavorite ? 1000 : 0)
							+ count;

					values = new ContentValues();
					// State 1 takes the contact out of the relevance_state = 0 set that
					// checkRelevanceRecalcs looks for.
					values.put("relevance_state", 1);
					values.put("relevance", relevance);

					try {

						// The update is only queued here; recalculateRelevance applies the whole
						// batch after its loop.
						opArray.add(ContentProviderOperation
								.newUpdate(uri).withValues(values)
								.build());
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
									"exception while updating contact's relevant attributes: ",e);
						}
					}

				} catch (Exception e) {

					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
								"exception while reviewing latest event for contact: ",e);
					}

				} finally {

					if (cChecker != null)
						cChecker.close();
				}

			} else
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "RelevanceSourceModule",
							"failed to locate contact in native store");
				}
		} catch (Exception e) {

			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
						"exception in while fetching contact: ",e);
			}

		} finally {
			if (c != null)
				c.close();

			lock.unlock();
		}
	}

	/*
	 * Contacts with relevance_state 0 need their relevance recalculated. Their
	 * ids are collected and broadcast as a calculate relevance request. Old
	 * events are then pruned if the last prune is long enough ago.
	 */
	private void checkRelevanceRecalcs() {

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "RelevanceSourceModule",
					"checking for relevance recalcs");
		}

		Cursor c = null;
		try {
			// populate an array of id's to calculate relevance for
			c = context.getContentResolver().query(
					PingContactsContract.PING_CONTACTS_URI,
					new String[] { "_id" },
					"relevance_state = ? ",
					new String[] { "0" }, null);

			if (c != null && c.moveToFirst()) {

				long[] contactIdArray = null;

				int count = c.getCount();

				if (count > 0) {

					contactIdArray = new long[count];

					do {
						
						// Cursor positions run from 0 to count-1, so each id lands in its own slot
						// in query order.
						contactIdArray[c.getPosition()] = c
								.getLong(0);
					} while (c.moveToNext());

					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "RelevanceSourceModule", 
								"relevance recalc required for "
										+ contactIdArray.length + " contacts");
					}
					// Recalculation is requested by broadcast rather than done here.
					Intent intent = new Intent();
					intent.setAction("com.valrevio.Z7.service.servicebundle.ping.CALCULATE_RELEVANCE");
					intent.putExtra(
							"contact_id_array",
							contactIdArray);
					context.sendBroadcast(intent);
				} else {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "RelevanceSourceModule", 
								"no relevance changes to calculate");
					}

				}
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
						"exception while fetching relevance state: ",e);
			}
		} finally {
			if (c != null)
				c.close();
		}

		// The prune check runs even when the relevance query fails or finds nothing.
		long lastPruneDate = PingUtils.getLastPruneDate(context);
		long currentTime = System.currentTimeMillis();

		// more than three years since the last prune: drop events older than three years
		if (currentTime - lastPruneDate > 94608000000L)
			pruneEvents(currentTime - 94608000000L);

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "RelevanceSourceModule",
					"checking for relevance recalcs - done");
		}
	}

	/*
	 * Delete all events older than the cutoff. Log all events to be deleted.
	 */
	private void pruneEvents(long cutoff) {

		// Events are logged before the delete because afterwards they are gone. The last prune
		// date is stored only after the delete returns, so a failed delete leaves it unchanged and
		// the next check tries again.
		int count = 0;

		try {

			logEventsBefore(cutoff);
			count = context.getContentResolver().delete(PingEvents.eventsUri,
					"date < ? ",
					new String[] { "" + cutoff });
			PingUtils.setLastPruneDate(System.currentTimeMillis(), context);

			if (count > 0) {
				// A prune that removed rows asks for another relevance check with what 2, the
				// value onOtherMessage handles.
				sendWhat(2);
			}

		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
						"exception while pruning events: ",e);
			}
		}

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "RelevanceSourceModule",
					"pruned " + count + " events");
		}

	}

	/*
	 * get the sk, contacts and sources for each event and log
	 */
	private void logEventsBefore(long cutoff) {

		// Uses the same date < cutoff selection as the delete, oldest first, and reads every
		// column. A missing column or any other error ends the logging but is swallowed, so
		// pruneEvents still deletes.
		Cursor c = null;
		try {

			c = context
					.getContentResolver()
					.query(PingEvents.eventsUri,
							null,
							"date < ? ",
							new String[] { "" + cutoff },
							"date ASC");

			if (c != null && c.moveToFirst()) {

				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "RelevanceSourceModule", 
							"pruning the following " + c.getCount()
									+ " events:");
				}

				do {

					int sourceId = c.getInt(c
							.getColumnIndexOrThrow("fk_source_id"));
					int contactId = c.getInt(c
							.getColumnIndexOrThrow("fk_contact_id"));
					long date = c.getLong(c
							.getColumnIndexOrThrow("date"));
					String key = c.getString(c
							.getColumnIndexOrThrow("source_key"));

					// toLocaleString formats the date in the device's default locale and time
					// zone.
					Date dateSent = new Date(date);

					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "RelevanceSourceModule",
								"pruning sk: " + key + ", fks: " + sourceId
										+ ", fkc: " + contactId + ", date: "
										+ dateSent.toLocaleString());
					}

				} while (c.moveToNext());
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "RelevanceSourceModule",
						"exception while fetching events to prune: ",e);
			}
		} finally {
			if (c != null)
				c.close();

		}
	}

}
