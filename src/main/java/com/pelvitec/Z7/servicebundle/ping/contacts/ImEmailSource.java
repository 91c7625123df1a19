/*
 * Turns incoming email and IM messages from tracked contacts into rows of the PING events store,
 * and keeps the chat status and read state of those events in step. Two paths feed the store.
 * processBundle dispatches bundles by their src_action string to one handler each. initialize and
 * handleMessage post codes 4 and 5, which onOtherMessage turns into full scans of the unified
 * emails and messages providers. Both paths share the lastEmailDate and lastImDate watermarks,
 * which bound what each scan reads, and the source-key formats built by the helpers, which let
 * inserts skip duplicates and let deletes and updates select events by account, or by account and
 * address. The scans and account removal run under the inherited lock and mark the module busy
 * while they work.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contact.PingStrings;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.common.util.HtmlUtils;
import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.servicebundle.ping.PingValues;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * PING source module for providing IM and Email Events
 */
public class ImEmailSource extends SourceModule
{
  
	/**
	 * Columns read from the unified emails query in refreshEmailEvents; that loop finds each one
	 * by name with getColumnIndex, so the order here does not matter to it.
	 */
	public static final String[] emailProjection = {"_id", "subject", "_from", "_from_email", "_to", "delivery_time", 
		"is_unread", "body", "html_body", "account_id" };
	
	/**
	 * Columns read from the messages query in refreshImEvents; "contact" holds the remote address
	 * and "account" the account id used in IM source keys.
	 */
	public static final String[] messageProjection = {"_id", "contact", "body", "date", "account", "type"};
	

    /**
     * Single-column projection for isNewChat, which reads column 0 as the unread count of a chat.
     */
    public static final String[] unreadProjection = {"unread"};

	/**
	 * Watermark for email scans: refreshEmailEvents only reads mail with delivery_time strictly
	 * greater than this value, and both that scan and handleEmailReceived move it forward.
	 */
	long lastEmailDate = 0;
	/**
	 * Same role for IM: refreshImEvents only reads messages with date strictly greater than this
	 * value, and the scan and handleImReceived advance it.
	 */
	long lastImDate = 0;
	

	/**
	 * Constructor
	 *  
	 * @param sourceId
	 * @param name
	 * @param folderId
	 * @param updates
	 * @param context
	 * @param owner
	 */
	public ImEmailSource(long sourceId, String name, long folderId,	ArrayList updates, 
			Context context, PingWakeLockOwner owner)
	{
		super(sourceId, name, folderId, updates, context, owner);
	}
	
	
	@Override
	public void handleMessage(Message msg) 
	{

		
		// Both watermarks are reset to the start of the relevance window rather than read from
		// stored events as initialize does, so the following scans revisit every message in the
		// window; hasEventKey keeps events already stored from being inserted twice.
		lastEmailDate = lastImDate = System.currentTimeMillis() - PingUtils.getRelevancePeriod(context);

		Date es = new Date(lastImDate);
		
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7SourceModule", "review ALL im events greater than: " + es.toLocaleString());
		}
		
		Date em = new Date(lastEmailDate);
		
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7SourceModule", "review ALL for email events greater than: " + em.toLocaleString());
		}
	
		// 4 searches the email events, 5 the IM events
		sendWhat(4);
		sendWhat(5);
	}
	
	
	@Override
	public synchronized void initialize()
	{
		// Seeds the watermarks from the newest stored event of each service type; when no event
		// exists for a type, the field keeps its prior value, which is 0 on a fresh instance and
		// is then raised by the clamp below.
		updateEmailLastDate();
		updateImLastDate();
		
		// Example: with now at 1,000,000 and a relevance period of 100,000, the window starts at
		// 900,000; a newest stored email at 850,000 is raised to 900,000, while one at 950,000 is
		// kept so the scan resumes just after it.
		long relevantWindowStart = System.currentTimeMillis() - PingUtils.getRelevancePeriod(context);
		
		//check if the result is outside of range, if it is, swap it with min relevant date.
		if (lastEmailDate < relevantWindowStart)
		{
			lastEmailDate = relevantWindowStart;
		}
		if (lastImDate < relevantWindowStart)
			lastImDate = relevantWindowStart;

		Date es = new Date(lastImDate);
		
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7SourceModule", "review im events greater than: " + es.toLocaleString());
		}
		
		Date em = new Date(lastEmailDate);
		
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7SourceModule", "review email events greater than: " + em.toLocaleString());
		}
		
		// The scans are requested only after both watermarks are final, since refreshEmailEvents
		// and refreshImEvents build their queries from them.
		sendWhat(4);
		sendWhat(5);
	}
	
	
	@Override
	public void onOtherMessage(Message msg)
	{
		// Only codes 4 and 5 are handled; any other code is ignored.
		switch (msg.what)
		{
			case 4:
			{
				refreshEmailEvents();
				break;
			}
			case 5:
			{
				refreshImEvents();
				break;
			}
		}
	}

	
	@Override
	public void processBundle(Bundle bundle) 
	{
		// A destroyed module drops bundles entirely, so no handler runs and the busy flag is not
		// touched.
		if (!destroyed)
		{
			setBusy(true);
			
			try
			{
			// A bundle without src_action yields null, and the first equals call below then throws
			// NullPointerException; the finally block still clears the busy flag. An action
			// matching none of the branches does nothing.
			String action = bundle.getString("src_action");
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "Z7SourceModule", "processing change for action: " + action);
			}

                if (action.equals("com.valrevio.Z7.EMAIL_RECEIVED"))
			{
				handleEmailReceived(bundle);
			}
                else if (action.equals("com.valrevio.Z7.EMAIL_UPDATED"))
			{    
				handleEmailUpdated(bundle);
			}
				else if(action.equals("com.valrevio.Z7.EMAIL_REMOVED"))
				{
					handleEmailRemoved(bundle);
				}
				else if (action.equals("com.valrevio.Z7.RANGE_EMAIL_REMOVED"))
				{
					handleEmailsPruned(bundle);
				}
                else if (action.equals("com.valrevio.Z7.IM_RECEIVED"))
			{
				handleImReceived(bundle);
			}
                else if (action.equals("com.valrevio.Z7.UNREAD_COUNT_RESET"))
			{
				handleUnreadReset(bundle);
			}
				else if (action.equals("com.valrevio.Z7.ACCOUNT_REMOVED"))
				{
					handleAccountRemoved(bundle);
				}
				else if (action.equals("com.valrevio.Z7.IM_CONTACT_ADDED"))
				{
					handleContactAdded(bundle);
				}
				else if (action.equals("com.valrevio.Z7.IM_CONTACT_UPDATED"))
				{
					handleContactUpdated(bundle);
				}
				else if (action.equals("com.valrevio.Z7.IM_CONTACT_REMOVED"))
				{
					handleContactRemoved(bundle);
				}
				else if (action.equals("com.valrevio.Z7.IM_ROSTER_UPDATED"))
				{
					handleRosterUpdated(bundle);
				}
				else if (action.equals("com.valrevio.Z7.IM_PRESENCE_UPDATED"))
				{
					handlePresenceUpdated(bundle);
				}
				else if (action.equals("com.valrevio.Z7.CHAT_REMOVED"))
				{
					handleChatRemoved(bundle);
				}
				else if (action.equals("com.valrevio.Z7.PING_INVITE_SENT"))
				{
					handleInviteSent(bundle);
				}
			}
			finally
			{
				setBusy(false);
			}
		}
	}
	
	
	/**
	 * Remove any events associated with the specified account and remote contact.
	 *  
	 * @param bundle
	 */
	private void handleChatRemoved(Bundle bundle)
	{
		int accountId = bundle.getInt("account_id");
		String email = bundle.getString("email");
		
        // Deletes every IM event whose key starts with this account and address, whatever chat id
        // and date follow.
        deleteImEvents(accountId, email);
	}
	
	
	/**
	 * Update the chat status for a PING contact
	 * 
	 * @param bundle
	 */
	private void handleContactUpdated(Bundle bundle)
	{
		updateContactStatus(bundle, false);
	}
	
	
	/**
	 * Removes the contact's IM events first, then marks its PING contact with chat status -2
	 * through updateContactStatus.
	 */
	private void handleContactRemoved(Bundle bundle)
	{
		int accountId = bundle.getInt("account_id");
		String email = bundle.getString("email");
		
		deleteImEvents(accountId, email);
		
		updateContactStatus(bundle, true);
	}
	

	/**
	 * Update the chat status for a PING contact
	 * 
	 * @param bundle
	 */
	private void handleContactAdded(Bundle bundle)
	{
		updateContactStatus(bundle, false);
	}
	
	
	/**
	 * Roster updates are accepted by processBundle but change nothing.
	 */
	private void handleRosterUpdated(Bundle bundle)
	{
	}

	
	/**
	 * Helper to remove any IM events of a particular account and address
	 * 
	 * @param accountId
	 * @param email
	 */
	private void deleteImEvents(int accountId, String email) 
	{
        try
        {
            ArrayList ops = new ArrayList();
            
            ops.add(ContentProviderOperation.newDelete(PingEvents.eventsUri)
            		.withSelection("fk_source_id=?" +
            									" AND " +
            									"service_type=? " +
            									" AND " +
            									"source_key LIKE ?"
            		                         , new String[] {"" + sourceId, "im", imKeyPrefix(accountId, email) + "%"}).build());
            
            // The single delete's result is at index 0, and its count is the number of rows
            // removed, taken as 0 when absent.
            ContentProviderResult[] results = applyOperations(ops);
            
            int del = 0;
            
            if (results != null && results.length > 0)
            {
            	del = results[0].count != null ?  results[0].count.intValue() : 0; 
            }
    
            if (Z7Logger.isLoggable(Level.FINE))
            {
                Z7Logger.log(Level.FINE, "Z7SourceModule", "handleIMChatRemoved count " + del);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed, so handleContactRemoved still goes on to update
            // the chat status.
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.log(Level.SEVERE, "Z7SourceModule", "Error in handleZ7IMUnreadCountReset ", ex);
            }
        }
	}
	
	
	/**
	 * Update the chat status of a contact as a result of a presence notification.
	 * 
	 * @param bundle
	 */
	private void handlePresenceUpdated(Bundle bundle) 
	{
		if (Z7Logger.isLoggable(Level.FINE))
        {
            Z7Logger.log(Level.FINE, "Z7SourceModule", "presence update: " + bundle.toString());
        }
		
		String email = bundle.getString("email");
		int status = bundle.getInt("status");
		
		String userName = email.substring(0, email.indexOf('@'));
		
		// Presence is looked up with the full address, while the PING contact is found by user
		// name alone.
		int chatStatus = PingUtils.getImPresence(email, context);
		
		long pingContactId = PingUtils.getRelevanceForLookupKey(userName, context);
		
		// Only a positive id counts as an existing PING contact; zero or a negative value writes
		// nothing.
		if (pingContactId > 0)
		{
			updateChatStatus(pingContactId, chatStatus);
		}
	}
	
	
	/**
	 * Set the chat status of the recipient to pending.
	 * 
	 * @param bundle
	 */
	private void handleInviteSent(Bundle bundle)
	{
		long nativeContactId = bundle.getLong("native_contact_id");
		
		// The native contact id from the bundle is mapped to a PING contact id before the update.
		long pingContactId = PingUtils.getRelevanceForContact(nativeContactId, context);
			
		//ping contact must exist
		if (pingContactId > 0)
		{
			// -1 marks the chat status as pending
			updateChatStatus(pingContactId, -1);
		}
	}


    @Override
    protected void onStatusChanged(HashMap status)
    {
		// the status flags are only type-checked, not stored
		Object objVal = status.get("email");
		
		// A value that is not a Boolean throws ClassCastException out of this method; a missing
		// key is skipped.
		if (objVal != null)
		{
			((Boolean) objVal).booleanValue();
		}

		objVal = status.get("im");
		
		if (objVal != null)
		{
			((Boolean) objVal).booleanValue();
		}
		
		objVal = status.get("facebook");
		
		if (objVal != null)
		{
			((Boolean) objVal).booleanValue();
		}
    }


	/**
	 * Update the chat status of the ping contact matching the address of the bundle.
	 * 
	 * @param bundle
	 * @param removed true if the contact was removed
	 */
	private void updateContactStatus(Bundle bundle, boolean removed)
	{
		bundle.getInt("account_id");
		String email = bundle.getString("email");
		
		long pingContactId = PingUtils.getRelevanceForLookupKey(email.substring(0, email.indexOf('@')), context);
		
		if (pingContactId > 0)
		{
			if (removed)
			{
				// -2 marks the contact as removed
				updateChatStatus(pingContactId, -2);
			}
			else
			{
				// For a contact still present, the status is the current IM presence of the full
				// address.
				updateChatStatus(pingContactId, PingUtils.getImPresence(email, context));
			}
		}
	}


	/**
	 * Update the specified ping contact with the given chat status.
	 * 
	 * @param pingContactId
	 * @param chatStatus
	 */
	private void updateChatStatus(long pingContactId, int chatStatus) 
	{
		// chat_status receives an IM presence value, -1 for a pending invite or -2 for a removed
		// contact, as the callers pass it.
		ContentValues values = new ContentValues();
		
		values.put("chat_status", chatStatus);
		
		try
		{
			// The row URI is the PING contacts URI with the id appended, so the update targets
			// that single row without a selection.
			Uri contactUri = ContentUris.withAppendedId(PingContactsContract.PING_CONTACTS_URI, pingContactId);
			
			ArrayList ops = new ArrayList();
			
            ops.add(ContentProviderOperation.newUpdate(contactUri).withValues(values).build());

            ContentProviderResult[] result = applyOperations(ops);
            
            int updated = 0;
            
            if (result != null && result.length > 0)
            {
            	updated = result[0].count != null ?  result[0].count.intValue() : 0; 
            }

            // A count of zero, for example when the id has no row, is only logged as a warning.
            if (updated > 0)
            {
            	if (Z7Logger.isLoggable(Level.INFO))
            	{
            		Z7Logger.log(Level.INFO, "Z7SourceModule", "successfully updated ping contact id " + pingContactId + " with chat status of " + chatStatus);
            	}
            }
            else
            {
            	if (Z7Logger.isLoggable(Level.WARNING))
            	{
            		Z7Logger.log(Level.WARNING, "Z7SourceModule", "failed to update ping contact id " + pingContactId + "char status");
            	}
            }
		}
		catch (Exception ex)
		{
		   // Exceptions are logged and dropped, so callers never see a failed update.
		   if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "exception while fetching ping contact updating chat status: ", ex);
			}	
		}
	}
	

	/**
	 * Search the email events for the latest email date 
	 */
	private void updateEmailLastDate()
	{
		// sourceId is a long, so concatenating it keeps the clause numeric; the service type is
		// bound as the selection argument from PingConstants.emailProjection.
		String where = "fk_source_id=" + this.sourceId;
		
		Cursor c = null;
	
		try
		{
			// Sorting by date descending puts the newest email event first, so only column 0 of
			// the first row is read.
			c = context.getContentResolver().query(PingEvents.eventsUri, PingConstants.dateProjection,  
					where + " AND service_type=?", PingConstants.emailProjection, "date DESC");
	
			if (c != null && c.moveToFirst())
			{
				lastEmailDate = c.getLong(0);
				
				Date ld = new Date(lastEmailDate);
				
				if (Z7Logger.isLoggable(Level.WARNING))
				{
					Z7Logger.log(Level.WARNING, "Z7SourceModule", "updating last email event date: " + ld.toLocaleString());
				}
			}
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "updateEmailLastDate error - ", ex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	
	
	/**
	 * Search the IM events for the latest IM event date
	 *  
	 */
	private void updateImLastDate()
	{
		String where = "fk_source_id=" + this.sourceId;

		Cursor c = null;
		
		try
		{
			// Mirrors updateEmailLastDate, with the IM service type bound from
			// PingConstants.imProjection.
			c = context.getContentResolver().query(PingEvents.eventsUri, PingConstants.dateProjection,  
					where + " AND service_type=?", PingConstants.imProjection, "date DESC");

			// An empty result leaves lastImDate unchanged for initialize to clamp.
			if (c != null && c.moveToFirst())
			{
				lastImDate = c.getLong(0);
				
				Date ld = new Date(lastImDate);
							
				if (Z7Logger.isLoggable(Level.WARNING))
				{
					Z7Logger.log(Level.WARNING, "Z7SourceModule", "updating last im event date: " + ld.toLocaleString());
				}
			}
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "updateIMLastDate error - ", ex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	

	/**
	 * Remove IM and Email events from the events list.
	 * 
	 * @param bundle
	 */
	private void handleAccountRemoved(Bundle bundle)
	{
		if ( !destroyed)
		{   
			// Holding the lock keeps this delete from running alongside a refresh scan, which
			// takes the same lock.
			lock.lock();
			
			try
			{
				setBusy(true);
				
				int accountId = bundle.getInt("account_id");
				
				// A null isp also skips removal, because the check below requires a non-null
				// value.
				String isp = bundle.getString("isp");
				
				//if isp is "mylife", then don't remove any events
				if (isp != null && !isp.equals("mylife"))
				{
					ArrayList ops = new ArrayList();
					
					int removed = 0;	
									
					//remove any existing source key events both for im and email.
					ops.add(ContentProviderOperation.newDelete(PingEvents.eventsUri)
                    		.withSelection("fk_source_id=?" +
                    									" AND " +
                    				                 "source_key LIKE '" + accountKeyPrefix(accountId) + "%'"
                    		                   , new String[] {"" + sourceId}).build());
					
					// The count at index 0 is used only for the log line.
					ContentProviderResult[] results = applyOperations(ops);
                    
                    if (results != null && results.length > 0)
                    {
                    	removed = results[0].count != null ?  results[0].count.intValue() : 0; 
					
						if (Z7Logger.isLoggable(Level.INFO))
						{
							Z7Logger.log(Level.INFO, "Z7SourceModule", " No. of Events Deleted - " + removed);
						}
                    }
				}
			}
			catch (Exception ex)
			{
				if (Z7Logger.isLoggable(Level.SEVERE))
				{
					Z7Logger.log(Level.SEVERE, "Z7SourceModule", "Error in handleAccountRemoved ", ex);
				}
			}
			finally
			{
				setBusy(false);
				lock.unlock();
			}
		}
	}
	
	
	private void refreshEmailEvents()
	{
		// Holding the lock for the whole scan serialises it with handleAccountRemoved and
		// refreshImEvents, which take the same lock.
		lock.lock();
		
		Cursor c = null;
		
		try
		{
			setBusy(true);
			
			final ContentResolver resolver = context.getContentResolver(); 
		
			// Only mail newer than the watermark is read, oldest first, so the per-row watermark
			// update leaves it at the newest delivery_time seen. Example: with lastEmailDate 900
			// and rows at 950 and 1,000, the next scan starts after 1,000.
			c = resolver.query(appendClientId(Emails.unifiedEmailsUri), emailProjection, 
					"delivery_time > " + lastEmailDate, null, "delivery_time ASC");
	
			if (c != null && c.moveToFirst())
			{
				ArrayList ops = new ArrayList();
				
				int pos = 0;
				
				while (!c.isAfterLast() )
				{
					// stop without applying the collected operations
					if (destroyed)
					{
						// On this early return the finally block still closes the cursor, clears
						// busy and releases the lock.
						return;
					}
					
					pos = c.getColumnIndex("_from_email");
					String address = c.getString(pos);
					
					//check if address exists in ping contact db
					long pingContactId = PingUtils.getRelevanceForEmail(address, context);
					
                    pos = c.getColumnIndex("delivery_time");
                    long sourceDate = c.getLong(pos);
                    
					// Rows from senders that are not PING contacts add no event but still move the
					// watermark below.
					if (pingContactId > 0)
					{                        
	                    //get subject line
                        pos = c.getColumnIndex("subject");
                        
                        String msg = c.getString(pos);

                        // The text falls back in order: a non-blank subject is used as is;
                        // otherwise a non-blank HTML body converted to text; otherwise the plain
                        // body, which may be null.
                        if (msg == null || msg.trim().length() == 0)
                        {
                        	pos = c.getColumnIndex("html_body");
                        	
                        	msg = c.getString(pos);
                        	
                        	if (msg != null && msg.trim().length() > 0)
                        	{
                        		msg = HtmlUtils.htmlToText(msg);
                        	}
                        	else
                        	{
                        		pos = c.getColumnIndex("body");
                        		msg = c.getString(pos);
                        	}
                        }
	
                        pos = c.getColumnIndex("is_unread");
                        
                        int read = c.getInt(pos);

                        // unseen is the inverse test of is_unread: a value of 1 gives false and
                        // any other value gives true.
                        boolean unseen = (read == 1 ? false : true);
                        
						msg = PingStrings.sanitizeForDisplay(msg);
						
                        pos = c.getColumnIndex("account_id");
                        
                        int accountId = c.getInt(pos);
                        
                        pos = c.getColumnIndex("_id");
                        
                        int msgId = c.getInt(pos);
                        
                        // generate source key
                        String sourceKey = buildEventKey(accountId, msgId);                       
				
	                    // Keys have the form accountId::messageId, e.g. 2::845; an event already
	                    // stored under that key, as after handleEmailReceived or an earlier scan,
	                    // is not inserted again.
	                    if (!hasEventKey(sourceKey))
	                    {
		                    //insert activity event
	                    	ContentValues values = PingValues.createEmailEventValues(pingContactId, sourceId, address, sourceKey, sourceDate, msg, unseen);
	
                            ops.add(ContentProviderOperation.newInsert(PingEvents.eventsUri).withValues(values).build());
	                    }
					}
                    
                    // Runs for every row, contact or not.
                    lastEmailDate = sourceDate;

                    c.moveToNext();
				}
				
				// All inserts of one scan go in a single applyOperations call after the loop, so
				// none are written if the loop returns early or throws first.
				if (ops.size() > 0)
				{
					applyOperations(ops);
				}
			}
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "refreshEmailEvents error", ex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			setBusy(false);
			lock.unlock();
		}
	}	
	
	
	private void refreshImEvents() 
	{
		if (!destroyed)
		{		
			lock.lock();

			Cursor c = null;
			
			try
			{
				setBusy(true);
				
				final ContentResolver resolver = context.getContentResolver(); 
			
				// Only rows of type 1 newer than lastImDate are read, oldest first; together with
				// the per-row watermark update, this leaves lastImDate at the newest date read.
				c = resolver.query(appendClientId(Messages.messagesUri), messageProjection, 
							"date > " + lastImDate + " AND type = 1",
							null, "date ASC");	
				
				if (c != null && c.moveToFirst())
				{
					ArrayList ops = new ArrayList();
					
					int pos = 0;
					
					while (!c.isAfterLast() )
					{
						// stop without applying the collected operations
						if (destroyed)
						{
							return;
						}
						
						pos = c.getColumnIndex("contact");
						String address = c.getString(pos);
						
                        pos = c.getColumnIndex("date");
                        long date = c.getLong(pos);
						
						//check if address exists in ping contact db
						long pingContactId = PingUtils.getRelevanceForPhone(address, context);
						
	                    if (pingContactId > 0)
						{
						    pos = c.getColumnIndex("account");
						    int accountId = c.getInt(pos);
	
						    pos = c.getColumnIndex("date");
							long sourceDate = c.getLong(pos);
							
							// The key holds the contact row id found by buildImEventKey and the
							// message date, so two messages from one address are separate events
							// unless they share a date.
							String sourceKey = buildImEventKey(accountId, address, sourceDate);
							
							if (!hasEventKey(sourceKey))
							{
								// isNewChat reads the chat's current unread count, not this
								// message's state: unseen is true when that count is zero or when
								// the lookup fails.
								boolean unseen = isNewChat(accountId, address);
				                                String msg = PingStrings.sanitizeForDisplay(c.getString(c.getColumnIndex("body")));
								ContentValues values = null;
								
								// Addresses on the chat domain tested here get IM event values
								// without the address; all others get service event values that
								// also carry the address.
								if (address.contains("@chat.facebook.com"))
				                                {
										values = PingValues.createImEventValues(pingContactId, sourceId, sourceKey, date, msg, unseen);
				                                }
										else
										{
										 values = PingValues.createServiceEventValues(pingContactId, this.sourceId, address, sourceKey, date, msg, unseen);
										}
								
			                    ops.add(ContentProviderOperation.newInsert(PingEvents.eventsUri).withValues(values).build());
							}
						}
                        
                        // Advances for every row read, matched or not.
                        lastImDate = date;
	                    c.moveToNext();
					}
					
					if (ops.size() > 0)
					{
						applyOperations(ops);
					}
				}
			}
			catch (Exception ex)
			{
				if (Z7Logger.isLoggable(Level.SEVERE))
				{
					Z7Logger.log(Level.SEVERE, "Z7SourceModule", "refreshEmailEvents error", ex);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
				
				setBusy(false);
				lock.unlock();
			}
		}		
	}
	
	
	private void insertEvent(ContentValues values)
	{
		// Builds a one-operation batch; unlike the other writers it has no catch, so a failure
		// propagates through the calling handler and processBundle, whose finally still clears
		// busy.
		ArrayList ops = new ArrayList();
		
		ops.add(ContentProviderOperation.newInsert(PingEvents.eventsUri).withValues(values).build());
		
		applyOperations(ops);
	}
    
	
	void handleEmailUpdated(Bundle in)
	{
		// The value read from is_read is stored as acknowledged: true gives 1, and false or a
		// missing key gives 0.
		boolean unseen = in.getBoolean("is_read");
		
        int accountId = in.getInt("account_id");
        int msgId = in.getInt("message_id");
       
        // generate source key
        String sourceKey = buildEventKey(accountId, msgId);
        
		try
		{
			ContentValues values = new ContentValues();					
			values.put("acknowledged", (unseen ? 1 : 0));
			
			ArrayList ops = new ArrayList();
			
			// Only this source's email event with exactly this key is updated; with no matching
			// row nothing changes and no error is raised.
			ops.add(ContentProviderOperation.newUpdate(PingEvents.eventsUri)
									.withValues(values)
									.withSelection("fk_source_id=?" +
											" AND " +
											"service_type=?" +
											" AND " +
											"source_key=?"
											, new String[] {sourceId + "", "email",sourceKey}).build());
			
			applyOperations(ops);
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "exception while Updating Email Event: ", ex);
			}
		}
	}
	
	
	void handleEmailRemoved(Bundle in)
	{
	    // Event key consist of accountId +"::" + messageId
        int accountId = in.getInt("account_id");        
        int messageId = in.getInt("message_id");
        // Same key format as refreshEmailEvents and handleEmailReceived: account 2 and message 845
        // give 2::845, so the delete finds the event those inserted.
        String sourceKey = buildEventKey(accountId, messageId);
        
        try
        {
            ArrayList ops = new ArrayList();
            
            // The key is both appended to the source-key URI path and bound in the selection, so
            // the provider receives it both ways.
            ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PingEvents.sourceKeyUri, sourceKey ))
                                             .withSelection("fk_source_id=?" +
                                                                 " AND " +
                                                                 "service_type=?" +
                                                                 " AND " +
                                                                 "source_key=?"
                                                                  , new String[] {sourceId + "", "email", sourceKey}).build());
            applyOperations(ops);
        }
        catch (Exception ex)
        {
                if (Z7Logger.isLoggable(Level.SEVERE))
                {
                        Z7Logger.log(Level.SEVERE, "Z7SourceModule", "exception while deleting mail event: ", ex);
                }
        }
	}

	/**
	 * Remove the email events of the account that are older than the delete timestamp.
	 * @param in
	 */
	void handleEmailsPruned(Bundle in)
	{
	    // Event key consist of accountId +"::" 
        int accountId = in.getInt("account_id");        
        // A missing timestamp reads as 0, which matches no positive date.
        long timeStamp = in.getLong("delete_timestamp");
        
        try
        {
            ArrayList ops = new ArrayList();
            
            // Example: account 3 with delete_timestamp 5,000 removes email events keyed 3::...
            // dated 4,999 but keeps one dated 5,000. The prefix and timestamp are numbers
            // concatenated into the clause, while the source id and type are bound.
            String where =  "fk_source_id=?" +
	                    							" AND " +
	                    							"service_type=? " +
	                    							" AND " +
	                    							"source_key LIKE '" + accountKeyPrefix(accountId) + "%'" +
	                    							" AND " +
	                    							"date < " + timeStamp;
            
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                    Z7Logger.log(Level.SEVERE, "ROBIN-TEST", "handleZ7EmailsPruned where clause: " + where);
            }
            
            ops.add(ContentProviderOperation.newDelete(PingEvents.eventsUri)
            		.withSelection(where, new String[] {sourceId + "", "email"}).build());
            
            // The count at index 0 is read as in deleteImEvents and used only for logging.
            ContentProviderResult[] results = applyOperations(ops);
            
            int del = 0;
            
            if (results != null && results.length > 0)
            {
            	del = results[0].count != null ?  results[0].count.intValue() : 0; 
            }
            
            if (Z7Logger.isLoggable(Level.FINE))
            {
                Z7Logger.log(Level.FINE, "Z7SourceModule", "handleZ7EmailsPruned count " + del);
            }
        }
        catch (Exception ex)
        {
                if (Z7Logger.isLoggable(Level.SEVERE))
                {
                        Z7Logger.log(Level.SEVERE, "Z7SourceModule", "exception while deleting mail event: ", ex);
                }
        }
	}
	

	void handleEmailReceived(Bundle in)
	{
		long emailDate = in.getLong("EXTRA_DATE");
		String address = in.getString("email");
                        
        // The bundle's address may carry a display name; element 1 of the split holds the bare
        // address used for the contact lookup and for the event.
        String[] parts = PingStrings.splitNameAndAddress(address);
        
        //get the email address portion
        address = parts[1];
        
        //get the relevancy setting of the pingContact using email
        long pingContactId = PingUtils.getRelevanceForEmail(address, context);
        
        //we are only interested in contacts
        if (pingContactId > 0)
        {                 
                //get the message id
        	int accountId = in.getInt("account_id");
            int msgId = in.getInt("message_id");

            //generate event key
            String sourceKey = buildEventKey(accountId, msgId);
                                    
            //check if any event already exists
    		if (!hasEventKey(sourceKey))
    		{
    			//get subject line
    			String msg = in.getString("subject");

    			// The is_read flag is passed unchanged as the unseen argument of the event values.
    			boolean unseen = in.getBoolean("is_read");
    			
    			// A blank subject falls back to the message text, without the HTML conversion done
    			// in refreshEmailEvents.
    			if (msg == null || msg.trim().length() == 0)
    			{
    				msg = in.getString("message");
    			}
    			
    			msg = PingStrings.sanitizeForDisplay(msg);
    			
    			ContentValues values = PingValues.createEmailEventValues(pingContactId, sourceId, address, sourceKey, emailDate, msg, unseen);
    			
                // Exceptions from insertEvent are not caught here.
                insertEvent(values);
    		}
        }
        // The watermark moves only forward and does so for any sender, so a later
        // refreshEmailEvents starts after this mail. With lastEmailDate at 900, a mail at 850
        // leaves it at 900 and one at 950 sets 950.
        if (emailDate > lastEmailDate)
        {
                lastEmailDate = emailDate;
        }

	}
	
	
	void handleImReceived(Bundle in)
	{	
		String address = in.getString("email");
		String message = in.getString("message");
		
		//check if address exists in ping contact db
		long pingContactId = PingUtils.getRelevanceForPhone(address, context);
		
		// The IM date comes from the same EXTRA_DATE key that email uses.
		long emailDate = in.getLong("EXTRA_DATE");

		if(pingContactId > 0)
        {
            int accountId = in.getInt("account_id");
            // The unread state is computed before the duplicate check, from the chat's unread
            // count.
            boolean unread = isNewChat(accountId, address);
            String sourceKey = buildImEventKey(accountId, address, emailDate);
            
            // Returning here skips the watermark update below, so a duplicate never moves
            // lastImDate.
            if (hasEventKey(sourceKey))
            {
            	if (Z7Logger.isLoggable(Level.WARNING))
            	{
            		Z7Logger.log(Level.WARNING, "Z7SourceModule", "Duplicate IM Event. Not processed. ");
            	}
            	
                return;
            }
            
            ContentValues values = null;
            String msg = PingStrings.sanitizeForDisplay(message);
                        
            // Same domain split as in refreshImEvents: only addresses on the chat domain tested
            // here omit the address from the values.
            if(address.contains("@chat.facebook.com"))
                values = PingValues.createImEventValues(pingContactId, sourceId, sourceKey, emailDate, msg, unread);
            else
                values = PingValues.createServiceEventValues(pingContactId, sourceId, address, sourceKey, emailDate, msg, unread);
            
		    insertEvent(values);
		}
		
		// Messages from non-contacts also advance the watermark, which only moves forward.
		if (emailDate > lastImDate)
		{
			lastImDate = emailDate;
		}

	}
	
	
	private void handleUnreadReset(Bundle in)
	{

		String email = in.getString("email");
		int accountId = in.getInt("account_id");
		
        try
        {
            ContentValues values = new ContentValues();
            
            // acknowledged is stored as true here, whereas handleEmailUpdated stores 1 or 0.
            values.put("acknowledged", true);
            
            ArrayList ops = new ArrayList();
            
            ops.add(ContentProviderOperation.newUpdate(PingEvents.eventsUri).withValues(values)
            		.withSelection("fk_source_id=?" +
									" AND " +
									"service_type=? " +
									" AND " +
									"source_key LIKE ?",
									new String[] {sourceId + "", "im", imKeyPrefix(accountId, email) + "%"}).build());
            
            applyOperations(ops);
            
        }
        catch (Exception ex)
        {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.log(Level.SEVERE, "Z7SourceModule", "Error in handleZ7IMUnreadCountReset ", ex);
            }
        }
	}
	
	

	//********************************* HELPERS **************************************/
	
	
	private String buildEventKey(int accountId, long msgId)
	{
		// Email key: account 4 and message 120 give 4::120; accountKeyPrefix(4) is a prefix of it,
		// which handleAccountRemoved and handleEmailsPruned rely on.
		return "" + accountId + "::" + msgId;
	}
	
	
	/**
	 * Helper for generating a source key for IM events
	 * 
	 * @param accountId
	 * @param address
	 * @param msgDate
	 * @return
	 */
	private String buildImEventKey(final int accountId, final String address, 
								   final long msgDate)
	{
		// Each call runs one contacts query, so every IM key costs a provider round trip.
		final ContentResolver resolver = context.getContentResolver(); 
		
		Cursor c = null;
		// -1 stays in the key when no contact row matches or the query fails.
		long chatId = -1;
		
		try
		{
			c = resolver.query(appendClientId(Contacts.contactsUri), new String[] {"_id"},
					"account=" + accountId + " AND username=?", 
					new String[] {address}, null); 
			
			if (c != null && c.moveToFirst())
			{
				chatId = c.getLong(0);
			}
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "Error getting ChatId for [" + accountId + 
						" , " + address + "]", ex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		return "" + accountId + "::" + address + "::" + chatId + "::" + msgDate;
	}
	
	
	private String imKeyPrefix(final int accountId, final String address)
	{
		return "" + accountId + "::" + address + "::";
	}
	
	
	private String accountKeyPrefix(final int accountId)
	{
		// The trailing "::" stops account 1 from matching keys of account 12, since 1:: is not a
		// prefix of 12::.
		return "" + accountId + "::";
	}

	
	/**
	 * Check whether the chat of the account and address has no unread messages.
	 * Returns true if no count is found or the lookup fails.
	 * 
	 * @param accountId
	 * @param address
	 * @return
	 */
	private boolean isNewChat(final int accountId, final String address)
	{
		Cursor c = null;
		final ContentResolver resolver = context.getContentResolver(); 
		
		try
		{
			// Both the account id and the username are bound, and the single column read is the
			// chat's unread count.
			c = resolver.query(appendClientId(Contacts.contactsUri), unreadProjection, 
					"account=?" + " AND " + "username=?", new String[] {accountId + "", address}, 
					null);
			
			if (c != null && c.moveToFirst())
			{
				// Example: an unread count of 0 gives true and a count of 3 gives false.
				return (c.getInt(0) <= 0);
			}
		}
		catch (Exception ex)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "Z7SourceModule", "handleZ7IMReceived error - ", ex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		return true;
	}
}
