package com.pelvitec.Z7.servicebundle.ping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactRecord;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Presence;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class PingServiceCommons
{

	public static final String TAG = "PingServiceCommons";
	/**
	 * Both model and brand must match, ignoring case. The loop stops at the null sentinel, so new
	 * pairs must go before it.
	 */
	private static final String[][] SMS_DATE_FIX_REQUIRED = {
			// { model, brand } pairs, terminated by a null entry
			{ "droidx", "verizon" },
			{ null, null } };

	/* features handling */

	private static Boolean sPingFeatureEnabled = null;

	public static long getRelevancePeriod(Context ctx)
	{
		// Default is 94608000000 ms, that is 1095 days (94608000000 / 86400000).
		long relevancePeriod = 94608000000l;

		Z7Preferences prefs = PingSharedCommons.getPingAccountPreferences(ctx);

		// With no ping account preferences the default is returned, and the setters below report
		// false.
		if (prefs != null)
			relevancePeriod = prefs.getLong("relevance_period", relevancePeriod);

		return relevancePeriod;
	}

	public static boolean setRelevancePeriod(long relevancePeriod, Context ctx)
	{
		boolean success = false;

		Z7Preferences prefs = PingSharedCommons.getPingAccountPreferences(ctx);

		if (prefs != null)
			success = prefs.edit().putLong("relevance_period", relevancePeriod).commit();

		return success;
	}

	public static long getLastPruneDate(Context ctx)
	{
		// 0 when no prune date has been stored or the preferences are unavailable.
		long lastPruneDate = 0;

		Z7Preferences prefs = PingSharedCommons.getPingAccountPreferences(ctx);

		if (prefs != null)
			lastPruneDate = prefs.getLong("last_prune_date", lastPruneDate);

		return lastPruneDate;
	}

	public static boolean setLastPruneDate(long lastPruneDate, Context ctx)
	{
		boolean success = false;

		Z7Preferences prefs = PingSharedCommons.getPingAccountPreferences(ctx);

		if (prefs != null)
			success = prefs.edit().putLong("last_prune_date", lastPruneDate).commit();

		return success;
	}

	public static void subscribeNetworkChanges(Context ctx)
	{
		Intent z7ServiceIntent = new Intent("com.valrevio.Z7.service.Z7SERVICE");
		// A service intent must name its package.
		z7ServiceIntent.setPackage(ctx.getPackageName());
		z7ServiceIntent.putExtra("ping_check_subscriptions", true);
		z7ServiceIntent.putExtra("ping_package_name", ctx.getPackageName());

		ctx.startService(z7ServiceIntent);
	}

	public static void obliteratePingCentralService(Context ctx)
	{
		Intent pingServiceIntent = new Intent("ping_obliterate");
		// Explicit class name, unlike the implicit Z7SERVICE and PING intents, which are resolved
		// by action.
		pingServiceIntent.setClassName(ctx, "com.valrevio.Z7.servicebundle.ping.PingCentralService");
		ctx.startService(pingServiceIntent);
	}

	public static void launchPingCentralService(Context ctx)
	{
		Intent pingServiceIntent = new Intent("com.valrevio.Z7.service.PING");
		// A service intent must name its package.
		pingServiceIntent.setPackage(ctx.getPackageName());
		ctx.startService(pingServiceIntent);
	}

	public static void initializePingCentralService(Context ctx)
	{
		Intent pingServiceIntent = new Intent("ping_initialize");
		pingServiceIntent.setClassName(ctx, "com.valrevio.Z7.servicebundle.ping.PingCentralService");
		ctx.startService(pingServiceIntent);
	}

	public static void refreshAllPingSources(Context ctx)
	{
		Intent pingServiceIntent = new Intent("ping_review_all_sources");
		pingServiceIntent.setClassName(ctx, "com.valrevio.Z7.servicebundle.ping.PingCentralService");
		ctx.startService(pingServiceIntent);
	}

	// starts the thread and waits until it is alive
	public static HandlerThread getNewHandlerThread(String name)
	{
		HandlerThread handlerThread = new HandlerThread(name);
		handlerThread.start();
		// Polls every 15 ms until the thread is alive. An interrupt is swallowed and the loop
		// continues.
		while (!handlerThread.isAlive())
		{
			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
				// One more try (re)sleeping
			}
		}
		return handlerThread;
	}

	// result is cached after the first lookup
	public static boolean isPingFeatureEnabled(Context ctx)
	{
		// The cache is not synchronized. Concurrent first calls may each look the value up, and
		// each stores the same result.
		if (sPingFeatureEnabled != null)
			return sPingFeatureEnabled;

		Resources res = ctx.getResources();

		int resId = res.getIdentifier("client_android_include_features", "string", ctx.getPackageName());
		// getIdentifier returns 0 when the resource is absent, which leaves the feature off. The
		// check is a case-insensitive substring match for "ping".
		if (resId > 0)
		{
			String featuresList = res.getString(resId);

			sPingFeatureEnabled = (featuresList != null && featuresList.toLowerCase().contains("ping"));
		}
		else
			sPingFeatureEnabled = Boolean.FALSE;

		return sPingFeatureEnabled;
	}

	/* rest of ping feature */

	public static boolean isPingIMProvisioned(Context ctx)
	{
		// Provisioned means the chat account id is positive.
		return (PingSharedCommons.getPingChatAccountId(ctx) > 0);
	}

	/**
	 * The caller owns the returned cursor and must close it. Returns null on failure. Rows with
	 * status 5 are excluded.
	 */
	public static Cursor getPingAccountCursor(Context ctx)
	{
		int pingAccountId = PingSharedCommons.getPingChatAccountId(ctx);

		Cursor c = null;
		boolean keepCursor = false;
		try
		{
			c = ctx.getContentResolver().query(
					Accounts.CONTENT_URI,
					null,
					"account_id = ? AND status!=5",
					new String[] { String.valueOf(pingAccountId) },
					null);

			keepCursor = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (!keepCursor && c != null)
			{
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Returns 0 when no native contact matches the phone, or when that contact has no ping row.
	 */
	public static long getPingContactByPhone(String phone, Context context)
	{
		long fk_contact_id = AddressBookUtils.lookupContactIdByPhone(phone, context);

		if (fk_contact_id > 0)
		{
			return getPingContact(fk_contact_id, context);
		}

		return 0;
	}

	public static long getPingContactByEmail(String email, Context ctx)
	{
		String searchClause = AddressBookUtils.emailFilter(email);
		return getMatchingPingContact(searchClause, ctx);
	}

	public static long getPingContactByIM(String imStr, Context ctx)
	{
		String searchClause = AddressBookUtils.imFilter(imStr);
		return getMatchingPingContact(searchClause, ctx);
	}

	/**
	 * Returns -1 when no raw data matches or its contact id is not positive. Returns 0 when the
	 * contact exists but has no ping row.
	 */
	private static long getMatchingPingContact(String searchClause, Context ctx)
	{
		ContactRecord rawData = AddressBookUtils.findFirstContact(searchClause, ctx);

		if (rawData == null)
		{
			return -1;
		}
		else
		{
			long fk_contact_id = rawData.getContactId();

			if (fk_contact_id > 0)
			{
				return getPingContact(fk_contact_id, ctx);
			}
		}

		return -1;
	}

	/**
	 * Returns column 0 of the first match, or 0 when there is no match or the query fails. The
	 * cursor is always closed.
	 */
	public static long getPingContact(long nativeContactId, Context ctx)
	{
		Cursor c = null;
		try
		{
			c = ctx.getContentResolver().query(
					PingContent.PingContacts.CONTENT_URI, PingConstants.idProjection,
					"contact_id = ?",
					new String[] { String.valueOf(nativeContactId) },
					null);

			if (c != null && c.moveToFirst())
			{
				return c.getLong(0);
			}
		}
		catch (Exception e)
		{
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "exception " + e);
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return 0;
	}

	/**
	 * Returns -2 when the user is unknown, when the subscription is not mutual, or on error.
	 * Returns -1 when an invite is pending (to-subscription 3). Otherwise returns the stored
	 * presence status.
	 */
	public static int getUserPresence(String userId, Context context)
	{
		int accountId = PingSharedCommons.getPingChatAccountId(context);
		int status = -2;

		Cursor cursorBuddy = null;

		try
		{
			// - check the from/to subscription state of the user
			// - iif (to=both && from=both) query the server and return status!
			cursorBuddy = context.getContentResolver().query(
					Contacts.CONTENT_URI,
					PingConstants.buddyProjection,
					"username = ?",
					new String[] { userId },
					null);

			if (cursorBuddy != null && cursorBuddy.moveToFirst())
			{
				// Projection columns 1 and 2 are the from and to subscription states.
				int fromSub = cursorBuddy.getInt(1);
				int toSub = cursorBuddy.getInt(2);

				// User is online/offline, with whom we are mutually signed up
				if ((toSub == 1) && (fromSub == 1))
				{
					// User is streaming presence
					Cursor cursorStatus = null;

					try
					{
						cursorStatus = context.getContentResolver().query(
								Presence.presenceUri,
								PingConstants.modeProjection,
								"account_id=? AND contact=?",
								new String[] { String.valueOf(accountId), userId }, null);
						if (cursorStatus != null && cursorStatus.moveToFirst())
						{
							status = cursorStatus.getInt(0);
						}
					}
					catch (Exception e)
					{
						// Failure while querying presence value
						if (Z7Logger.isLoggable(Level.SEVERE))
							Z7Logger.log(Level.SEVERE, TAG, "exception while fetching presence data for user " + userId + ": ", e);
					}
					finally
					{
						if (cursorStatus != null)
							cursorStatus.close();
					}
				}
				else if (toSub == 3)
				{
					// Invite has been sent but pending reply
					if (Z7Logger.isLoggable(Level.FINE))
						Z7Logger.log(Level.FINE, TAG, "Invite has been sent to user " + userId);
					status = -1;
				}
			}

		}
		catch (Exception e)
		{
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "exception while fetching im buddy info: " + e);
		}
		finally
		{
			if (cursorBuddy != null)
			{
				cursorBuddy.close();
			}
		}

		return status;
	}

	public static ArrayList<String> getSourceKeyTokens(String src)
	{
		// StringTokenizer treats each ':' as a delimiter and drops empty tokens, so "a::b:c" gives
		// [a, b, c].
		StringTokenizer st = new StringTokenizer(src, "::");
		ArrayList<String> tokens = new ArrayList<String>();

		while (st.hasMoreTokens())
			tokens.add(st.nextToken());

		return tokens;
	}

	public static boolean sendPingInviteSMS(String number, String message)
	{
		SmsManager sms = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the result is not tracked and true is
		// returned whenever the call returns.
		sms.sendTextMessage(number, null, message, null, null);
		return true;
	}

	public static boolean applySMSDateTimeFix()
	{
		boolean applySMSDateTimeFix = false;

		for (int i = 0; SMS_DATE_FIX_REQUIRED[i][0] != null; i++)
			if (Build.MODEL.equalsIgnoreCase(SMS_DATE_FIX_REQUIRED[i][0])
					&& Build.BRAND.equalsIgnoreCase(SMS_DATE_FIX_REQUIRED[i][1]))
			{
				applySMSDateTimeFix = true;
				break;
			}

		return applySMSDateTimeFix;

	}

	/**
	 * Each matching row overwrites the result, so the last row wins. Returns -2 when no row
	 * matches.
	 */
	public static int getPingChatPresence(long nativeContactId, Context ctx)
	{
		int presence = -2;
		Cursor c = null;

		try
		{
			{
				c = ctx.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, new String[] { "mode" },
						"contact_id=? AND im_handle like '%@chat.example%'",
						new String[] { "" + nativeContactId },
						null);
				if (c != null && c.moveToFirst())
				{
					do
					{
						presence = c.getInt(0);

						// A mode of 0 falls back to looking up presence through the contact's
						// phone numbers.
						if (presence == 0)
						{
							// No androind presence registered
							// Seek for phone numbers first and then check for Z7 presence

							presence = getPingPresenceByPhone(nativeContactId, ctx);
						}
						else
							presence = mapAndroidPresenceToZ7(presence);

					}
					while (c.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "exception while fetching IM record: ", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return presence;
	}

	/**
	 * Stops at the first phone whose presence is not -2. With no phone numbers the result is 0.
	 */
	private static int getPingPresenceByPhone(long contactId, Context ctx)
	{
		int presence = 0;
		ArrayList<String> phoneList = AddressBookUtils.getPhoneNumberStrings(contactId, true, true, ctx, null);

		for (String phone : phoneList)
		{
			presence = PingServiceCommons.getUserPresence(phone + "@chat.example", ctx);

			if (presence != -2)
			{
				// We found a subscribed buddy
				break;
			}
		}

		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, TAG, "using Z7 presence value of: " + presence);

		return presence;
	}

	/*
	 * map android presence value to z7 equivalent
	 */
	private static int mapAndroidPresenceToZ7(int presenceType)
	{
		// Maps 2 to 2, 3 and 5 to 1, and 4 to 3. Every other value maps to 7.
		int ret = 7;

		switch (presenceType)
		{
		case 2:
			ret = 2;
			break;
		case 3:
		case 5:
			ret = 1;
			break;
		case 4:
			ret = 3;
			break;
		}

		return ret;
	}
}
