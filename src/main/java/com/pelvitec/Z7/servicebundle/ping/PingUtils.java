/*
 * Gathers static helpers that the ping service uses across its work. They read and write
 * per-account settings (relevance period, last prune date) on the ping chat account, and send
 * intents that start the central service for initialize, review, obliterate and subscription
 * checks. They also look up contact relevance and IM presence through content resolvers. Presence
 * follows a fixed chain: getImPresenceForContact reads the address book, falls back to
 * getZ7Presence for a mode of 0, and that calls getImPresence once per phone number. All query
 * helpers swallow and log exceptions and return a default value instead.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Presence;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactRecord;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class PingUtils {

	/**
	 * Default relevance period: three years (1095 days) in milliseconds.
	 */
	private static final long RELEVANCE_DEFAULT = 94608000000L;

	/**
	 * Falls back to RELEVANCE_DEFAULT when there is no ping chat account or it has no stored
	 * "relevance_period".
	 */
	public static long getRelevancePeriod(Context context)
	{
		Z7Preferences acc = PingAccounts.getPingChatAccount(context);
		long period = RELEVANCE_DEFAULT;
		if (acc != null)
			period = acc.getLong("relevance_period", period);
		return period;
	}

	/**
	 * Returns 0 when there is no ping chat account or no date has been stored, so a caller sees
	 * "never pruned".
	 */
	public static long getLastPruneDate(Context context)
	{
		Z7Preferences acc = PingAccounts.getPingChatAccount(context);
		long date = 0;
		if (acc != null)
			date = acc.getLong("last_prune_date", date);

		return date;
	}

	/**
	 * Returns false without writing when no ping chat account exists. Otherwise it returns the
	 * editor's commit result.
	 */
	public static boolean setLastPruneDate(long date, Context context) 
	{	
		Z7Preferences acc = PingAccounts.getPingChatAccount(context);
		boolean res = false;
		
		if (acc != null)
			res = acc.newEditor().putLong("last_prune_date", date).commit();
		
		return res;
	}
	
	public static void requestSubscriptionCheck(Context context)
	{
        Intent subscribedIntent = new Intent("com.valrevio.Z7.service.Z7SERVICE");
        // A service intent must name its package.
        subscribedIntent.setPackage(context.getPackageName());
        subscribedIntent.putExtra("ping_check_subscriptions", true);
        subscribedIntent.putExtra("ping_package_name", context.getPackageName());
        context.startService(subscribedIntent);		
	}
	
    /**
     * This and the other request helpers below target PingCentralService by class name. The action
     * string alone tells the service which request it received.
     */
    public static void requestObliterate(Context context)
    {
        Intent intent = new Intent("ping_obliterate");
        intent.setClassName(context, PingCentralService.class.getName());
        context.startService(intent);
    }

    /**
     * Unlike the requests above, this resolves by action, limited to this app's package.
     */
    public static void startPingService(Context context)
    {
        Intent intent = new Intent(
        		"com.valrevio.Z7.service.PING").setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void requestInitialize(Context context)
    {
        Intent intent = new Intent("ping_initialize");
        intent.setClassName(context, PingCentralService.class.getName());
        context.startService(intent);
    }

    public static void requestReviewAllSources(Context context)
    {
        Intent intent = new Intent(
        		"ping_review_all_sources");
        intent.setClassName(context, PingCentralService.class.getName());
        context.startService(intent);
    }

	/**
	 * Polls every 15 ms until the thread reports alive. Interrupts during the sleep are ignored,
	 * so the loop keeps waiting rather than returning early.
	 */
	public static HandlerThread startHandlerThread(String name)
	{
		HandlerThread thread = new HandlerThread(name);

		thread.start();
		while (!thread.isAlive())
		{
			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException ignore)
			{
			}
		}
		return thread;
	}
	
	/**
	 * Caches the feature check for the life of the process, so a change to the resource string is
	 * only seen after a restart.
	 */
	private static Boolean pingFeatureCache = null;
	
    public static boolean isPingEnabled(Context context)
    {
    	boolean result = false;
    	
    	if (pingFeatureCache != null) 
    	{
    		result = pingFeatureCache;;
    	}
    	else
    	{
    		Resources resources = context.getResources();
    		// getIdentifier returns 0 when no string resource of that name exists. The else branch
    		// then caches false.
    		int resId = resources.getIdentifier("client_android_include_features", "string", context.getPackageName());

    		if (resId > 0)
    		{
    			String features = resources.getString(resId);
    			// The match is a case-insensitive substring test: a features string of
    			// "Email,PING" yields true, and so does any token that merely contains "ping".
    			pingFeatureCache = features != null && features.toLowerCase().contains("ping");
    			result = pingFeatureCache;
    		}
    		else 
    		{
    			pingFeatureCache = false;
    		}
		}
    	
        return result;
    }
    
    // return whether a Ping chat account exists
    public static boolean hasPingAccounts(Context context)
    {
    	return PingAccounts.getPingChatAccountId(context) > 0;
    }

	/**
	 * The key is passed to the phone lookup. No matching contact gives 0, whereas the email and
	 * phone variants below give -1.
	 */
	public static long getRelevanceForLookupKey(String lookupKey, Context context)
	{
		long id = AddressBookUtils.lookupContactIdByPhone(lookupKey, context);
		if (id > 0)
		{
			return getRelevanceForContact(id, context);
		}
		return 0;
	}

	public static long getRelevanceForEmail(String emailAddress, Context context)
	{
		return getRelevanceForSourceKey(
				AddressBookUtils.emailFilter(emailAddress), context);
	}
	
	public static long getRelevanceForPhone(String phone, Context context)
	{
		return getRelevanceForSourceKey(
				AddressBookUtils.imFilter(phone), context);
	
	}
	
	/**
	 * Returns -1 both when no contact record is found and when its contact id is not positive.
	 */
	private static long getRelevanceForSourceKey(String sourceKey, Context context)
	{
		ContactRecord rec = AddressBookUtils.findFirstContact(sourceKey, context);
		if (rec == null)
			return -1;
		
		long id = rec.getContactId();
		if (id > 0)
		{
			return getRelevanceForContact(id, context);
		}
		return -1;
	}

	/**
	 * Returns column 0 of the first ping-contacts row whose contact_id matches. It returns 0 when
	 * no row matches, when the cursor is null or when the query throws.
	 */
	public static long getRelevanceForContact(long contactId, Context context)
	{
		long relevance = 0;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(
					PingContactsContract.PING_CONTACTS_URI, PingConstants.idProjection,
					"contact_id = ?", new String[]{String.valueOf(contactId)}, null);
			if (cursor != null && cursor.moveToFirst())
			{
				relevance = cursor.getLong(0);
			}
		}
		catch (Exception e)
		{
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "PingServiceCommons", "exception " + e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return relevance;
	}
	
	/**
	 *  Returns the presence of the buddy on a PC network.
	 * @param contact The buddy name
	 * @param context context
	 * @return the presence mode, -1 if an invitation has been sent,
	 * -2 if not available.
	 */
	public static int getImPresence(String contact, Context context)
	{
		Cursor cursor = null;
		int presence = -2;
		// The account id is resolved once, before the buddy query, and is used only in the
		// presence selection.
		int accountId = PingAccounts.getPingChatAccountId(context);
		try
		{
			cursor = context.getContentResolver().query(Contacts.contactsUri, PingConstants.buddyProjection,
					"username = ?", new String[]{contact}, null);
			
    		if (cursor != null && cursor.moveToFirst())
    		{
    			// check both subscription status
    			int fromSubscriptionStatus = cursor.getInt(1);
    			int toSubscriptionStatus = cursor.getInt(2);
    			
    			// Presence is read only when both subscription statuses equal 1. Any other pair
    			// except toSubscriptionStatus 3 leaves the result at -2.
    			if (toSubscriptionStatus == 1 &&
    					fromSubscriptionStatus == 1)
    			{
    		    	Cursor c = null;
    				try
    				{
    					c = context.getContentResolver().query(Presence.presenceUri, 
    							PingConstants.modeProjection,
    							"account_id=? AND contact=?", 
    							new String[]{String.valueOf(accountId), contact}, null);
    					
    					// If the presence table has no row for this account and contact, the
    					// result stays -2.
    					if (c != null && c.moveToFirst())
    					{
    						presence = c.getInt(0);        								
    					}
    				}
    				catch(Exception e)
    				{
    					if (Z7Logger.isLoggable(Level.SEVERE))
    						Z7Logger.log(Level.SEVERE, "PingServiceCommons", "exception while fetching presence data for user " +
    			        		contact + ": ", e);
    				}
    			    finally
    			    {
    			        if(c != null)
    			        {
    			            c.close();
    			        }
    			    }
    			}
    			else if (toSubscriptionStatus == 3)
    			{
    				if (Z7Logger.isLoggable(Level.FINE))
    					Z7Logger.log(Level.FINE, "PingServiceCommons", "Invite has been sent to user " +
    			        		contact);
    				presence = -1; // invitation has been sent
    			}
    		}
		}
	    catch(Exception e)
	    {
    		if (Z7Logger.isLoggable(Level.WARNING))
        		Z7Logger.log(Level.WARNING, "PingServiceCommons", "exception while fetching im buddy info: " + e);
	    }
	    finally
	    {
	        if(cursor != null)
	        {
	            cursor.close();
	        }
	    }
		return presence;
	}
	
	/**
	 * Split a delimited string to a list of elements 
	 * @param data A delimited string 
	 * @return ArrayList<String> containing the elements of data
	 */
	public static ArrayList splitDelimited(String data)
	{
	    // The delimiter string is a set of characters, so each ':' splits on its own and empty
	    // tokens are dropped. Both "a::b" and "a:b" give [a, b], and "::a" gives [a].
	    StringTokenizer tokenizer = new StringTokenizer(data, "::");
	    ArrayList items = new ArrayList();
	    while(tokenizer.hasMoreTokens())
	    {
	        items.add(tokenizer.nextToken());
	    }
	    return items;
	}
	
	/**
	 * Send an SMS to a specified destination phone
	 * @param destination Phone where the sms is to be sent
	 * @param data text of the sms
	 * @return true
	 */
	public static boolean sendSms(String destination, String data)
	{
	    // No sent or delivery intents are passed, so failure is never reported back. The method
	    // returns true whatever happens.
	    SmsManager manager = SmsManager.getDefault();
	    manager.sendTextMessage(destination, null, data, null, null);
	    return true;
	}

    /**
     * The {null, null} row is a sentinel: the loop in isExcludedDevice stops at the first row
     * whose model is null.
     */
    private static final String[][] excludedDevices =
            {
                    {"droidx", "verizon"},
                    {null, null}
            };

    public static boolean isExcludedDevice()
    {
        for (int i = 0; excludedDevices[i][0] != null; i++)
        {
            // A device is excluded only when both model and brand match one row, ignoring case.
            if (Build.MODEL.equalsIgnoreCase(excludedDevices[i][0])
                    && Build.BRAND.equalsIgnoreCase(excludedDevices[i][1]))
                return true;
        }
        return false;
    }
    
    public static int getImPresenceForContact(long contactId, Context context)
    {
		Cursor cursor = null;
		int presence = -2;
		try
		{
    		cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
    				new String[]{"mode"},
    				"contact_id=? AND im_handle like '%@im.example%'",
    				new String[]{contactId + ""}, null);
    		
    		if (cursor != null && cursor.moveToFirst())
    		{
    			boolean hasNext;
    			do
    			{
    				presence = cursor.getInt(0);
  			        // A mode of 0 is not mapped; it is replaced by the presence found through the
  			        // contact's phone numbers.
  			        if(presence == 0) 
  			        {
  			            presence = getZ7Presence(contactId, context);
  			        } 
  			        else
  			        {
  			            presence = mapPresenceStatus(presence);
  			        }
      		        hasNext = cursor.moveToNext();
    			}
    			while (hasNext);
    		}
		}
	    catch(Exception e)
	    {
    		if (Z7Logger.isLoggable(Level.SEVERE))
        		Z7Logger.log(Level.SEVERE, "PingServiceCommons", "exception while fetching IM record: ", e);
	    }
	    finally
	    {
	        if(cursor != null)
	        {
	            cursor.close();
	        }
	    }
		return presence;
    }
    
    private static int getZ7Presence(long contactId, Context context) 
    {
    	Collection<String> z7Ids = AddressBookUtils.getPhoneNumberStrings(contactId, true, true, context, null);
		
		int presence = 0;
		
    	for(String id: z7Ids) 
    	{
    		presence = getImPresence(id + "@im.example", context);
    		
    		if (presence != -2)
    		{
    			break;
    		}
    	}
    	
    	if (Z7Logger.isLoggable(Level.INFO))
    		Z7Logger.log(Level.INFO, "PingServiceCommons", "using Z7 presence value of: " + presence);
    	
    	return presence;
    }
    
    /**
     * A fixed mapping of address-book modes: 2 stays 2, 3 and 5 become 1, 4 becomes 3, and every
     * other value, including negatives, becomes 7.
     */
    private static int mapPresenceStatus(int presence) 
    {
        int status;
    	switch (presence) 
        {
        case 2:
            status = 2;
            break;
        case 3:
        case 5:
            status = 1;
            break;
        case 4:
            status = 3;
            break;
        default:
            status = 7;
            break;
        }
        return status;
    }
}
