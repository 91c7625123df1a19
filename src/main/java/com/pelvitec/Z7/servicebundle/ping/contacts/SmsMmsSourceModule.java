/*
 * Mirrors received SMS and MMS messages from the Android telephony provider into the ping events
 * table, but only for senders found in the native address book whose relevance is above zero.
 * reviewSms runs under the inherited lock and works in this order: it deletes stale SMS events,
 * inserts new ones for inbox messages newer than a reference time, advances lastEventDate, syncs
 * acknowledged flags with read flags, and then calls reviewMms, which repeats these steps for MMS.
 * Keys from buildEventKey tie the steps together: hasEventKey uses them to avoid duplicates,
 * deleteStaleEvents splits them to find the message id and kind, and acknowledgeEvents rebuilds
 * them to pair events with messages. initialize clamps lastEventDate to the relevance window and
 * starts a PruneThread.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contact.PingStrings;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Relies on sourceId, lastEventDate, context, lock and destroyed, which are not declared here and
 * so come from SourceModule.
 */
public class SmsMmsSourceModule extends SourceModule {

	/**
	 * Columns are read by name through getColumnIndex, so their order does not matter, but every
	 * name reviewSms reads (_id, thread_id, address, date, read, subject, body) must stay in this
	 * list.
	 */
	private static final String[] SMS_COLUMNS = new String[] { "_id",
			"thread_id", "address", "person", "date", "read", "status",
			"protocol", "type", "subject", "body" };

	public static final Uri CONVERSATIONS_URI = Uri
			.parse("content://mms-sms/conversations");
	/**
	 * Used for the inbox scan, the read-state sync and the existence check in deleteStaleEvents.
	 */
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri MMS_URI = Uri
			.parse("content://mms/");

	/**
	 * Passes all arguments straight to SourceModule and adds no state of its own.
	 */
	public SmsMmsSourceModule(long source_id, String sourceKey,
			long lastEventDate, ArrayList operations, Context context,
			PingWakeLockOwner pingWakeLockOwner) {
		super(source_id, sourceKey, lastEventDate, operations, context,
				pingWakeLockOwner);
	}

	@Override
    public void processBundle(Bundle data) {
		// The bundle's contents are ignored; the scan starts from the stored lastEventDate, so
		// only messages newer than the last one seen are considered.
		reviewSms(lastEventDate);
	}

    // review again, looking back over the relevance period
    //
	@Override
    public void handleMessage(Message msg) {
        // Unlike processBundle, this rewinds to now minus the relevance period, so messages
        // already behind lastEventDate are scanned again; hasEventKey keeps them from being
        // inserted twice.
        scheduleReview(System.currentTimeMillis() - PingUtils.getRelevancePeriod(context));
    }

	@Override
    public void initialize() {
		// if our lastEventDate is less than our window of relevance,
		// reset it to that window.
		//
		long relevanceLimit = System.currentTimeMillis() - PingUtils.getRelevancePeriod(context);
		// If lastEventDate is 0 because the module has never synced, it becomes now minus the
		// relevance period, so older history is never imported.
		if ( relevanceLimit > lastEventDate )
			lastEventDate = relevanceLimit;

        scheduleReview( lastEventDate );
    }

	/**
	 * schedule a thread to review and clean up our events.
	 */
	private void scheduleReview(final long referenceTime) {
        final SmsMmsSourceModule module = this;

        // The thread is given this module and the reference time; scheduleReview returns as soon
        // as the thread is started and does not wait for it.
        PruneThread pruner = new PruneThread(module, referenceTime);
        pruner.start();
	}

	public void reviewSms(final long referenceTime) {
		// The check runs before the lock is taken, so a destroyed module never blocks on the lock.
		if (destroyed)
			return;

		// Both the lock and the busy flag are released in the finally block, which also runs on
		// the early return inside the loop and on any exception.
		lock.lock();
		setBusy(true);

		Cursor cursor = null;
		try {
    		// remove events whose source messages are gone
            //
			deleteStaleEvents(true);

            Date referenceDate = new Date(referenceTime);
            if( Z7Logger.isLoggable(Level.INFO) )
                Z7Logger.log(Level.INFO, "SMSSourceModule", "review for events greater than: " + referenceDate.toLocaleString() );

			// type = 1 selects received inbox messages; the date comparison is strict and in
			// milliseconds, and ascending order makes the last row read the newest one.
			cursor = context.getContentResolver().query(SMS_URI, SMS_COLUMNS,
                                                        "type = 1 AND date > " + referenceTime,
                                                        null, "date ASC");

            // If no rows match, the reference time itself is what gets passed to
            // updateLastEventDate.
            long newLastEventDate = referenceTime;

			// iterate over the received messages and add the appropriate rows to
			// the events table
			//
			if (cursor != null && cursor.moveToFirst()) {

				final String CONTACT_COLUMNS[] = new String[] { ContactsContract.Contacts.LOOKUP_KEY,
                 ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };

				// Inserts are collected here and applied in one batch after the loop. An early
				// return while destroyed drops the whole batch and also skips the lastEventDate
				// update.
				ArrayList operations = new ArrayList();
                Date date;
				do {
					if (destroyed)
						return;

                    long due_date = cursor.getLong( cursor.getColumnIndex("date") );
                    // This is set for every row, including senders with no contact or no
                    // relevance, so the date still moves past messages that were skipped.
                    newLastEventDate = due_date;

					final long thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
					final long msg_id = cursor.getLong(cursor.getColumnIndex("_id"));

                    date = new Date(due_date);
                    if( Z7Logger.isLoggable(Level.FINE) )
                        Z7Logger.log(Level.FINE, "SMSSourceModule", "Reviewing sms with local time: " + date.toString() );

					// see if the sender is in the native address book.
					//
					final String phone = cursor.getString(cursor.getColumnIndex("address"));
					// The sender address is appended as a path segment of the PhoneLookup filter
					// URI, which matches it against contact phone numbers.
					Uri mobileUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone);
					Cursor phoneCursor = null;

					// Failures are caught per message, so one bad lookup is logged and the loop
					// goes on to the next row.
					try {
						phoneCursor = context.getContentResolver().query(mobileUri, CONTACT_COLUMNS, null, null, null);

						// don't send information that is either not relevant anymore, or
						// not from a contact in the address book
						//
						if (phoneCursor != null && phoneCursor.moveToNext()) {
							final long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));

                            // if we don't have an event with this key yet, create one when the contact is relevant.
                            if (!hasEventKey(buildEventKey(phone, thread_id, msg_id, true))) {
                                final long relevance = PingUtils.getRelevanceForContact( contactId, context );
								// A relevance of zero or less skips the message.
								if (relevance > 0) {
									boolean isRead = cursor.getInt(cursor.getColumnIndex("read")) == 1;
									String message = null;
                                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                                    String body = cursor.getString( cursor.getColumnIndex("body") );

                                    // The subject wins over the body, and if both are null the
                                    // text is "no message". For example, a null subject with body
                                    // "hi" gives "hi".
                                    if (subject != null )
                                        message = subject;
                                    else
                                        if( body != null )
                                            message = body;
                                        else
                                            message = "no message";

                                    message = PingStrings.sanitizeForDisplay(message);

                                    if( Z7Logger.isLoggable(Level.FINE) )
                                            Z7Logger.log(Level.FINE, "SMSSourceModule", "thread id: " + thread_id + ", sms id: " + msg_id + ", msg: " + message );

                                    // on excluded devices, shift the date back by the local time zone offset.
                                    //
                                    if( PingUtils.isExcludedDevice() ) {
                                        long diff = TimeZone.getDefault().getOffset( due_date );
                                        due_date = due_date + ( diff * -1 );

                                        date = new Date(due_date);
                                        if( Z7Logger.isLoggable(Level.FINE) )
                                            Z7Logger.log(Level.FINE, "SMSSourceModule", "fixing up date:" );

                                        if( Z7Logger.isLoggable(Level.FINE) )
                                            Z7Logger.log(Level.FINE, "SMSSourceModule", "Reviewing sms with local time: " + date.toString() );
                                    }

									// we add the event since it fulfills our criteria
									//
                                    operations.add(ContentProviderOperation.newInsert(PingEvents.eventsUri)
											    .withValues( PingValues.createSmsEventValues(relevance, this.sourceId, buildEventKey(phone, thread_id, msg_id, true ),
                                                    due_date, message, isRead ))
											    .build());
								}

                            }
						} else {
							if( Z7Logger.isLoggable(Level.FINEST) )
								Z7Logger.log(Level.FINEST, "SMSSourceModule", "no contact found in native address book for number (not an error): " + phone );
						}
					} catch (Exception ex) {
                        if (Z7Logger.isLoggable(Level.SEVERE))
							Z7Logger.log(Level.SEVERE, "SMSSourceModule", "exception while fetching contact: ", ex);
					}
					finally {
						if (phoneCursor != null)
							phoneCursor.close();
					}
				}
				while (cursor.moveToNext());

                // apply the operations if we have any
                if ( operations.size() > 0 )
                    applyOperations(operations);
			}

            // now update our last event date
            //
			this.updateLastEventDate(newLastEventDate);

            // sync the acknowledged state of our events with the read state of the sms items
			//
			acknowledgeEvents(true);

            // review mms as well
            //
			reviewMms( referenceTime );
		}
		catch (Exception ex) {
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "SMSSourceModule", "exception while fetching sms data: ", ex);
		}
		finally {
			if(cursor != null)
				cursor.close();

			setBusy(false);
			lock.unlock();
		}
	}

    // Reviews received mms and adds them as sms events; called from reviewSms,
    // which holds the lock.
    //
    public void reviewMms(long referenceTime ) {
        // This method does not take the lock itself and depends on its caller holding it.
        Cursor mmsCursor = null;
        try {
             // The MMS subject column is named "sub", and there is no body column here.
             final String[] MMS_SIMPLE_PROJECTION = new String[] { "_id", "thread_id", "date", "sub", "read" };

             // remove events whose source messages are gone
             //
             deleteStaleEvents(false);

             Date referenceDate = new Date( referenceTime );
             if( Z7Logger.isLoggable(Level.INFO) )
                 Z7Logger.log(Level.INFO, "SMSSourceModule", "review MMS for events greater than: " + referenceDate.toLocaleString() );

            /*
             * m_type 132: retrieve confirmation (a received mms); mms dates are in seconds
             */
            mmsCursor = context.
                    getContentResolver().
                    query(MMS_URI, MMS_SIMPLE_PROJECTION,
                            "m_type=? AND date > ?",
                            new String[] { "132", ""+(referenceTime/1000)},
                            "date ASC");

            if ( mmsCursor != null && mmsCursor.moveToFirst() ) {
                ArrayList arrayList = new ArrayList();
                do {
                    // Whole seconds are converted back to milliseconds, so 5 becomes 5000. Events
                    // therefore carry the same units as SMS events.
                    long due_date = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000L;

                    Date date = new Date( due_date );
                    if (Z7Logger.isLoggable(Level.INFO))
                        Z7Logger.log(Level.INFO, "SMSSourceModule", "event date: " + date.toLocaleString() );

                    final long thread_id = mmsCursor.getLong(mmsCursor.getColumnIndex("thread_id"));
                    final long msg_id = mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
                    // A message with no sender address is skipped entirely and gets no event.
                    String from = getMmsAddress( msg_id );
                    if( from != null ) {
                        date = new Date( due_date );
                        if( Z7Logger.isLoggable(Level.FINE) )
                            Z7Logger.log(Level.FINE, "SMSSourceModule", "Reviewing mms with local time: " + date.toString() );

                        // look up this 'from' phone number in our contact database
                        //
                        Uri mobileUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, from);
                        Cursor phoneCursor = null;

                        try {
                            // A null projection returns every PhoneLookup column, and _id is then
                            // read by name.
                            phoneCursor = context.getContentResolver().query(mobileUri, null, null, null, null);

                            if (phoneCursor != null && phoneCursor.moveToNext()) {
                                final long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));

                                // if we don't have an event with this key yet, create one when the contact is relevant.
                                if (!hasEventKey( buildEventKey(from, thread_id, msg_id, false) )) {
                                    // The same relevance rule as for SMS applies: only a value
                                    // above zero creates an event.
                                    final long expiration = PingUtils.getRelevanceForContact(contactId, context);
                                    if (expiration > 0) {
                                        boolean isRead = mmsCursor.getInt(mmsCursor.getColumnIndex("read")) == 1;
                                        // There is no fallback text, so the subject is passed on
                                        // exactly as stored.
                                        String message = mmsCursor.getString(mmsCursor.getColumnIndex("sub"));

                                        message = PingStrings.sanitizeForDisplay(message);

                                        if( Z7Logger.isLoggable(Level.INFO) )
                                                Z7Logger.log(Level.INFO, "SMSSourceModule", "phone: " + from + "thread id: " + thread_id + ", sms id: " + msg_id + ", msg: " + message );

                                        // we add the event since it fulfills our criteria
                                        //
                                        arrayList.add(ContentProviderOperation.newInsert(PingEvents.eventsUri)
                                                .withValues( PingValues.createSmsEventValues(expiration, this.sourceId,
                                                                            buildEventKey(from, thread_id, msg_id, false),
                                                                            due_date, message, isRead ))
                                                .build());
                                    }
                                }
                            } else if (Z7Logger.isLoggable(Level.FINEST))
                                Z7Logger.log(Level.FINEST, "SMSSourceModule", "no contact found in native address book for number (not an error): " + from );
                         } catch (Exception ex) {
                            if (Z7Logger.isLoggable(Level.SEVERE))
                                Z7Logger.log(Level.SEVERE, "SMSSourceModule", "exception while fetching contact: ", ex);
                        } finally {
                            if (phoneCursor != null)
                                phoneCursor.close();
                        }
                    }
                } while ( mmsCursor.moveToNext() );

                if ( arrayList.size() > 0 )
                    applyOperations(arrayList);
            }

            // sync the acknowledged state of our events with the read state of the mms items
            //
            acknowledgeEvents(false);
        } catch (Exception ex) {
            if(Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "SMSSourceModule", "exception while fetching sms data: ", ex);
        } finally {
            if(mmsCursor != null)
                mmsCursor.close();
        }
    }

    /**
     * Try to get the 'from' address from an mms message.
     */
    private String getMmsAddress(long applicationId) {
        Cursor cursor = null;
        String from = null;
        try {
             Uri.Builder builder = Uri.parse("content://mms").buildUpon();
             builder.appendPath(String.valueOf(applicationId)).appendPath("addr");
             cursor = context.getContentResolver().query(
            	 builder.build(),
		         new String[] { "address" },
			     "type=137",
			     null,
			     null);

             if (cursor != null && cursor.moveToFirst())
                 from = cursor.getString(0);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, "SMSSourceModule", "Exception: ", ex);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // A null result is logged here; reviewMms then skips the message, and acknowledgeEvents
        // gets a key that begins with "null".
        if ( from == null ) {
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, "SMSSourceModule", "cannot locate from address for mms");
        }

        return from;
    }

	/**
	 * Parts are joined with "::" in a fixed order; for example, phone 5551234, thread 7, message
	 * 42 as SMS gives "5551234::7::42::sms". deleteStaleEvents depends on the message id being
	 * part 2 and the kind being part 3.
	 */
	private String buildEventKey(final String phone, final long threadId, final long msgId, boolean isSms) {
		return phone + "::" + threadId + "::" + msgId + "::" + (isSms ? "sms" : "mms");
	}

    /**
     * Mark local acknowledged states if they do not match the read state of the sms/mms items.
     */
    private void acknowledgeEvents( final boolean isSms ) {
		Cursor cursor = null;
		try {
			try {
                // These queries have no date filter, so events older than the review window are
                // still kept in sync.
                if( isSms )
                        cursor = context.getContentResolver().query(SMS_URI, new String[] { "address", "thread_id", "_id", "read" }, "type=?", new String[] { "1" }, "date DESC");
                else
                        cursor = context.getContentResolver().query(MMS_URI, new String[] { "_id", "thread_id", "read" }, "m_type=?", new String[] { "132" }, "date DESC");
			} catch (Exception ex) {
                if(Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log( Level.SEVERE, "SMSSourceModule", "exception while fetching sms: ", ex);
			}

	        Cursor eventCursor = null;

		    ArrayList acklist = new ArrayList();
		    try {
			    eventCursor = context.getContentResolver().query(PingEvents.eventsUri, new String[] {"source_key", "_id", "acknowledged"}, "fk_source_id = ?", new String[] { String.valueOf(sourceId) }, null );
			    if( eventCursor != null && eventCursor.moveToFirst() ) {
				    do {
					    // get the eventKey
					    final String sourceKey = eventCursor.getString(0);
					    boolean match = false;
					    // These are reset for each event, so a value left over from an earlier
					    // event is never compared.
					    long acknowledged = 0;
                        long received = 0;
                        // moveToFirst restarts the message scan from the top for every event.
                        if ( cursor != null && cursor.moveToFirst() ) {
                            do {
                                String phone = null;
                                long threadId=0;
                                long smsId=0;
                                if( isSms ) {
                                    phone = cursor.getString(cursor.getColumnIndex("address"));
                                    threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                    smsId = cursor.getLong(cursor.getColumnIndex("_id"));
                                    received = cursor.getLong(cursor.getColumnIndex("read"));
                                } else {
                                    threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                    smsId = cursor.getLong(cursor.getColumnIndex("_id"));
                                    phone = getMmsAddress( smsId );
                                    received = cursor.getLong(cursor.getColumnIndex("read"));
                                }

                                // Concatenating a null address gives the text "null". Such rows
                                // cannot match any key stored by reviewMms, because it skips null
                                // addresses.
                                if( buildEventKey( phone, threadId, smsId, isSms ).equals(sourceKey ) ) {
                                    acknowledged = eventCursor.getLong(eventCursor.getColumnIndex("acknowledged"));
                                    match = true;
                                    break;
                                }
                            } while( cursor.moveToNext() );
                        }

                        // if we matched this message and our stored acknowledged state differs
					    // from its read state, update our event.
					    //
					    if( match && acknowledged != received ) {
                            final ContentValues eventValues = new ContentValues();
                            eventValues.put( "acknowledged", received );
                            try {
					            if( Z7Logger.isLoggable(Level.INFO) )
						            Z7Logger.log(Level.INFO, "SMSSourceModule", "marking acked state of sms/sms" );

                                // Each update targets a single event row by appending its _id to
                                // the events URI.
                                acklist.add( ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PingEvents.eventsUri, eventCursor.getLong(eventCursor.getColumnIndex("_id"))))
			                              .withValues(eventValues).build() );
                            } catch( Exception ex ) {
					            if(Z7Logger.isLoggable(Level.SEVERE) )
                                    Z7Logger.log( Level.SEVERE, "SMSSourceModule", "exception while updating acks: ", ex );
                            }
					    }
				    } while( eventCursor.moveToNext() );
			    }

                // Updates are applied in one batch after the event cursor has been fully read.
                if( acklist.size() > 0 )
                    applyOperations(acklist);
            }
            catch( Exception ex ) {
                if(Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log( Level.SEVERE, "SMSSourceModule", "exception while fetching ping unacked sms events: ", ex );
            }
            finally {
                if( eventCursor != null )
                    eventCursor.close();
            }

        }
        catch(Exception ex) {
            if(Z7Logger.isLoggable(Level.SEVERE) )
                Z7Logger.log( Level.SEVERE, "SMSSourceModule", "exception while fetching sms unread messages: ", ex );
        }
        finally {
            if( cursor != null )
                cursor.close();
        }
    }

	/**
	 * delete events of this source whose sms or mms no longer exists in its source table.
	 */
	protected void deleteStaleEvents(final boolean isSms ) {
		Cursor cursor = null;
        ArrayList arrayList = new ArrayList();
		try {
            cursor = context.getContentResolver().query( PingEvents.eventsUri, new String[] {"source_key"}, "fk_source_id = ?", new String[] { "" + sourceId }, null );
			if( cursor != null && cursor.moveToFirst() ) {
				do {
                    final String sourceKey = cursor.getString(0);
                    ArrayList list = PingUtils.splitDelimited( sourceKey );

                    // see if the sms matching this source key exists in our local table.
				    // if it does not, then we need to delete the event.
				    //
                    Cursor sourceCursor = null;
                    try {
                        if( isSms )
                            sourceCursor = context.getContentResolver().query(SMS_URI, new String[] { "_id"}, "_id=?", new String[] { ((String)list.get(2)) }, null);
                        else
                            sourceCursor = context.getContentResolver().query(MMS_URI, new String[] { "_id"}, "_id=?", new String[] { ((String)list.get(2)) }, null);

                        // && binds tighter than ||, so this reads as (isSms and "sms") or (not
                        // isSms and "mms"). Because of the kind test, an MMS event whose id is
                        // missing from the SMS table is not deleted during the SMS pass.
                        if ((sourceCursor == null || !sourceCursor.moveToFirst()) && (isSms == true && ((String)list.get(3)).equals("sms") || isSms == false && ((String)list.get(3)).equals("mms"))) {
                            if(Z7Logger.isLoggable(Level.INFO))
                                Z7Logger.log( Level.INFO, "SMSSourceModule", "deleting sms/mms event as it is no longer in its source table: " + sourceKey  );

                            // Deletion is by source key, not row id. withYieldAllowed marks each
                            // delete as a point where the provider may yield to other work during
                            // the batch.
                            arrayList.add( ContentProviderOperation.newDelete(Uri.withAppendedPath(PingEvents.sourceKeyUri, sourceKey)).withYieldAllowed(true).build());
                        }
                    } catch (Exception ex) {
                        if (Z7Logger.isLoggable(Level.SEVERE))
                            Z7Logger.log(Level.SEVERE, "SMSSourceModule", "exception while checking for deleted sms/mms: ", ex);
                    }
                    finally {
                        if( sourceCursor != null )
                            sourceCursor.close();
                    }
                } while( cursor.moveToNext() );
            }
        }
        catch(Exception ex) {
            if(Z7Logger.isLoggable(Level.SEVERE) )
                Z7Logger.log( Level.SEVERE, "SMSSourceModule", "exception while checking for deleted sms/mms: ", ex );
        }
        finally {
            if( cursor != null )
                cursor.close();
        }

        // Deletes are applied only after the event cursor has been closed, and only when there is
        // at least one.
        if( arrayList.size() > 0 )
            applyOperations(arrayList);
    }
}
