/*
 * Static helpers for the ping screens. They keep UI settings in a private global preferences file
 * and in per-account preferences. They map service ids and states to drawable resources and build
 * view intents for event sources. Several helpers query content providers (the ping contact and
 * event tables, the accounts table and the platform contacts store); each closes its cursor in a
 * finally block and returns a fixed fallback (-1, "", false, an empty array or a map) on a miss or
 * an exception. Invitations combine the registered phone number saved here with an account display
 * name found through the account manager and the contacts store.
 */
package com.pelvitec.Z7.app.ping.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.ping.shared.AddressBookDataEntry;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class PingUICommons {

	/**
	 * Log tag used by most of the logging calls below; some calls pass the same text as a literal
	 * instead.
	 */
	public static final String TAG = "PingUICommons";
	/**
	 * Returned whenever no services are found; being zero length, one instance serves every
	 * caller.
	 */
	private static final Integer[] DEFAULT_INTEGER_ARRAY = new Integer[0];
	/**
	 * Fallback for getUnreadCounts; the same static instance is returned on every miss, so it is
	 * shared among all callers.
	 */
	private static final HashMap<Integer, Integer> DEFAULT_INTEGER_MAP = new HashMap<Integer, Integer>();
	
	public static SharedPreferences getGlobalPreferences(Context context){
		// Mode 0 is Context.MODE_PRIVATE, so the file is private to this app; it holds settings
		// not tied to a ping account.
		return context.getSharedPreferences("ping_ui_global", 0);
	}
	
	public static void clearAllSettings(Context context) {
		// commit writes synchronously; its boolean result is ignored here, unlike in saveAlpha.
		getGlobalPreferences(context).edit().clear().commit();
	}
	public static int getBgAlpha(Context context) {
		// 255 is fully opaque, so the background is solid until saveAlpha stores another value.
		return getGlobalPreferences(context).getInt("transparency", 255);
	}
	
	public static boolean saveAlpha(int alpha, Context context) {
		return getGlobalPreferences(context).edit().putInt("transparency", alpha).commit();
	}
	
	public static int getLaunchSetting(Context context) {
		// Per-account preferences can be null, in which case reads give 0 and saves report false
		// without writing anything.
		Z7DBSharedPreferences prefs = PingSharedCommons.getPingAccountPreferences(context);
		return prefs != null ? prefs.getInt("launch_setting", 0) : 0;
	}
	
	public static boolean saveLaunchSetting(int launchSetting, Context context) {
		Z7DBSharedPreferences prefs = PingSharedCommons.getPingAccountPreferences(context);
		return prefs != null ? prefs.edit().putInt("launch_setting", launchSetting).commit() : false;
	}
	
	public static void saveRegisteredPhoneNumber(Context context, String phoneNumber){
		// The stored number later feeds phone lookups in getDataEntries and normalization in
		// sendInvitation.
		getGlobalPreferences(context).edit().putString(
				"registered_phone", phoneNumber).commit();
	}
	public static String getRegisterdPhoneNumber(Context context){
		// Empty string when nothing has been registered.
		return getGlobalPreferences(context).getString("registered_phone", "");
	}
	
	public static boolean isHotButtonsEnabled(Context context) {
		// Hot buttons count as enabled when the configured resource string has any non-blank
		// character; an all-space value disables them.
		String list = context.getResources().getString(R.string.client_android_push_applications);
		return list != null && list.trim().length() > 0;
	}
	
	public static String getServiceStr(int idRes){
		// Inverse of the icon choice in getResId(String, String) for its five icons; any other id,
		// including the read variants, gives an empty string.
		switch(idRes){
		case R.drawable.sms_icon:
			return "sms";
		case R.drawable.facebook_icon:
			return "facebook";
		case R.drawable.call_icon:
			return "call";
		case R.drawable.im_icon:
			return "im";
		case R.drawable.email_icon:
			return "email";
		}
		return "";
	}

	public static int getResId(String svcId, String svcDisplayName, boolean acknowledged, int callEventType) {
		// Checks run in a fixed order: svcId "facebook", then display name "email" or "im", then
		// svcId "call", else the sms icon. For example svcId "call" with display name "im" yields
		// im_icon, because the display name is tested first.
		int resId;
		if ("facebook".equals(svcId)) {
			resId = R.drawable.facebook_icon;
		} else if ("email".equals(svcDisplayName)) {
			// acknowledged selects the read icon variant; only this branch and the sms fallback
			// have one.
			resId = acknowledged ? R.drawable.email_icon_read
					: R.drawable.email_icon;
		} else if ("im".equals(svcDisplayName)) {
			resId = R.drawable.im_icon;
		} else if ("call"
				.equals(svcId)) {
			// 1 = incoming call, 2 = outgoing call
			if (callEventType == 1) {
				resId = R.drawable.si_phone_in;
			} else if (callEventType == 2) {
				resId = R.drawable.si_phone_out;
			} else {
				// includes missed calls
				resId = R.drawable.si_phone_missed;
			}
		} else {
			// Any unmatched service, including null ids, falls through to the sms icon.
			resId = acknowledged ? R.drawable.sms_icon_read : R.drawable.sms_icon;
		}
		return resId;
	}
	
	public static int getResId(String eventType, String serviceType){
		// Same order as the four-argument overload but without read or call-direction variants, so
		// every event of one service maps to one icon; getUnreadCounts relies on this to merge its
		// counts.
		int resId;
		if("facebook".equals(eventType)){
			resId = R.drawable.facebook_icon;
		} else if("email".equals(serviceType)){
			resId = R.drawable.email_icon;
		} else if("im".equals(serviceType)){
			resId = R.drawable.im_icon;
		} else if("call".equals(eventType)){
			resId = R.drawable.call_icon;
		} else {
			resId = R.drawable.sms_icon;
		}		
		return resId;
	}
	
	public static int getHBResId(Context context, String svcId){
                // Resolves the drawable by name at runtime, e.g. svcId "sms" looks up "hb_sms";
                // getIdentifier returns 0 when no such resource exists.
                int resId =  context.getResources().getIdentifier("hb_" + svcId, "drawable", context.getPackageName());
                if(resId <= 0){
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, PingUICommons.TAG, "No Icon for "+svcId);
                    // The fallback means callers never get a 0 resource id from this method.
                    resId = R.drawable.generic_isp;
                }
		return resId;
	}
        
        public static int getSvcResId(Context context, String svcId){
                // The id is lower-cased before lookup, so "SMS" and "sms" both resolve "sms_icon";
                // a null svcId throws here.
                int resId =  context.getResources().getIdentifier( svcId.toLowerCase() + "_icon", "drawable", context.getPackageName());
                if(resId <= 0){
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, PingUICommons.TAG, "No Icon for " + svcId);
                    resId = R.drawable.generic_isp;
                }
		return resId;
	}
	
	public static int getChatStatusIcon(int status){
	   // Offline is the default for 0 and for every value not listed below; the negative values
	   // are invite states rather than presence states.
	   int resId = R.drawable.bubble_offline;
		   
       switch (status) {
           case 1:
        	   resId = R.drawable.bubble_online;
               break;
           case 2:
        	   resId = R.drawable.bubble_away;
               break;
           case 3:
        	   resId = R.drawable.bubble_busy;
               break;
           case -2:
        	   resId = R.drawable.bubble_send_invite;
        	   break;
           case -1:
        	   resId = R.drawable.bubble_invite_sent;
        	   break;
       }
       return resId;
   }
	
	public static final void startPingEngine(Context context){
		Intent engineIntent = new Intent("com.valrevio.Z7.service.PING");
		// Setting the package makes the intent explicit; Android rejects implicit intents to start
		// services from API 21 on.
		engineIntent.setPackage(context.getPackageName());
		context.startService(engineIntent);
	}
	
	public static String getFormattedDate(long date, Context context){
		// Today shows time only; the last six days show weekday and time; anything older shows a
		// numeric date with the time removed.
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
		if(!DateUtils.isToday(date)){
			Calendar cal = Calendar.getInstance();
			// Start is midnight six days back, e.g. on a Wednesday the previous Thursday 00:00, so
			// no weekday label repeats today's weekday.
			cal.add(Calendar.DATE, -6);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long startDate = cal.getTimeInMillis();
			
			if(date >= startDate) {
				flags = flags | DateUtils.FORMAT_SHOW_WEEKDAY;
			} else {
				// The time flag is cleared so older entries show only a date.
				flags &= ~DateUtils.FORMAT_SHOW_TIME;
				flags |= DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE;
			}
		}
		return DateUtils.formatDateTime(context, date, flags);
	}
	public static ArrayList<AddressBookDataEntry> getDataEntries(long pingContactId, String displayName, Context context){
		// This is -1 when the ping contact has no row, and the AddressBookUtils lookups then
		// receive -1 as the native id.
		long nativeContactId = getNativeContactID(pingContactId, context);
		ArrayList<AddressBookDataEntry> dataList = null;
		// The display name selects the data kind; any other value leaves the result null, so
		// callers must handle null.
		if("email".equals(displayName)){
			dataList = AddressBookUtils.getContactEmailAddresses(nativeContactId, context);
		} else if("facebook".equals(displayName)){
			// This case passes the name as an extra argument to the IM lookup, unlike the plain im
			// case.
			dataList = AddressBookUtils.getContactIMAddresses(nativeContactId, context, displayName);
		} else if("im".equals(displayName)){
			dataList = AddressBookUtils.getContactIMAddresses(nativeContactId, context);
		} else if("call".equals(displayName) ||
                "sms".equals(displayName)) {
                        // call and sms share the phone lookup; the registered number is passed
                        // along with the two flags.
                        dataList = AddressBookUtils.getContactPhoneNumbers(nativeContactId,true, false, context, getRegisterdPhoneNumber(context));
		}
		return dataList;
	}
	public static Intent getLauncherIntent(String svcId, String svcDisplayName, String sourceKey){
		Intent intent = null;
		intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Source keys hold "::"-separated tokens whose meaning depends on the service; parse and
		// index errors below are not caught, so a short or non-numeric key throws to the caller.
		ArrayList<String> keys = getSourceKeyTokens(sourceKey);
		if("email".equals(svcDisplayName)){
			// Email keys carry the message id as the second token.
			long messageId = Long.parseLong(keys.get(1));
			intent.setType("vnd.android.cursor.item/vnd.seven.email");
			intent.putExtra("message_id", messageId);
		} else if ("im".equals(svcDisplayName)){
			String buddyId = keys.get(1);
			// IM keys hold account id, buddy id and chat entity id as tokens 0, 1 and 2.
			int accountId = Integer.parseInt(keys.get(0));
			long chatEntityId = Long.parseLong(keys.get(2));
			intent.setType("vnd.android.cursor.item/im-chats");
			intent.putExtra("chatId", chatEntityId);
			intent.putExtra("accountId", accountId);
			intent.putExtra("from", buddyId);
		} else if("call".equals(svcId)){
			// Token 1 is a call log row id appended to the call log content URI.
			String _id = keys.get(1);
			intent.setData(Uri.withAppendedPath(
					CallLog.Calls.CONTENT_URI, _id));
		} else if("sms".equals(svcId)){
			String threadId = keys.get(1);
			intent.setData(Uri.parse ("content://mms-sms/conversations/" + threadId));
		} else if("facebook".equals(svcId)){
			// No view intent exists for this service, so null is returned; other unknown services
			// fall through with an ACTION_VIEW intent that has neither type nor data.
			return null;
		}
		return intent;
	}
	
	public static Intent createActionableIntent(String action){
		Intent intent = null;
		// Null or empty actions yield null after a warning; a parse failure also yields null.
		if(action != null && action.length() > 0){
			intent = new Intent(android.content.Intent.ACTION_VIEW );
			try{
				Uri uri = Uri.parse(action);
				intent.setData(uri);			
			} catch(Exception ex){
				if(Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.log(Level.SEVERE, TAG, "Error in executeAction() " + action, ex);
				intent = null;
			}
		} else {
			if(Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, TAG, "Empty Action. Cannot execute.");
		}
		return intent;
	}
	
	private static ArrayList<String> getSourceKeyTokens(String eventId){
		// StringTokenizer treats each ':' as a delimiter and skips empty tokens, so "5::abc::9"
		// and "5:abc:9" both give [5, abc, 9].
		StringTokenizer st = new StringTokenizer(eventId, "::");
		ArrayList<String> keys = new ArrayList<String>();
		while(st.hasMoreTokens()){
			String t = st.nextToken();
			keys.add(t);
		}
		return keys;
	}
	
	public static boolean isPingIMProvisioned(Context context){
		// Any account id above 0 counts as provisioned; the -1 sentinel and 0 do not.
		return getPingChatAccountId(context) > 0;
	}
	
	public static int getPingChatAccountId(Context context){
		int accountId = -1;
		Cursor cursor = null;
		try{
			// Column 0 is read as the account id and column 1 as the brand, by position, so the
			// projection order matters.
			cursor = context.getContentResolver().query(
				Z7Content.Accounts.CONTENT_URI, PingConstants.PING_CHAT_ACCOUNT_PROJECTION,
				PingConstants.PING_CHAT_ACCOUNT_SCOPE_WHERE, null, null);
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst()){
					do{
						// A row with a null brand is skipped.
						String brand = cursor.getString(1);
						// The first row with the fixed brand value wins; if none matches, -1 is
						// returned.
						if("mylife".equals(brand)){
							accountId = cursor.getInt(0);
							break;
						}
					}
					while(cursor.moveToNext());
				}
			}
		} catch(Exception ex){
			// Errors are logged and give -1, the same result as no match.
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "Error in getPingChatAccountId ", ex);
		} finally {
			if ( cursor != null )
				cursor.close();
		}		
		return accountId;
	}

	public static long getNativeContactID(long contact_id, Context context){
		Cursor cursor = null;
		try{
			// The ping contact id is appended as a path segment, e.g. id 42 gives .../42.
			Uri uri =  Uri.withAppendedPath(PingContent.PingContacts.CONTENT_URI, "" + contact_id);
			cursor = context.getContentResolver().query(uri,
					new String[] {"contact_id"}, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())){
				// The finally block still closes the cursor before this value reaches the caller.
				return cursor.getLong(0); 
			}
		} catch (Exception ex){
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in getContactString ", ex);
		} finally {
			if ( cursor != null )
				cursor.close();
		}
		// -1 marks no row or a failed query.
		return -1;
	}

	/**
	 * synchronized static locks on the class, so this method and getUnreadCounts never run at the
	 * same time.
	 */
	public synchronized static final Integer[] getServicesByNativeContact(long nstContactId, Context context){
		Cursor cursor = null;
		try{
			// Only services in the enabled list get icons; without the list no query is made.
			ArrayList<String> enabledList = PingServicesCacheHelper.getEnabledServices(context);
			if(enabledList == null) 
				return DEFAULT_INTEGER_ARRAY;
			// The contact id is bound as an argument, while the mime types are constants inlined
			// into the selection; rows with a presence mode are included whatever their mime type.
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?" +
						" AND (" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
						" OR " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" +
						" OR " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'" +
						" OR " + ContactsContract.Data.MIMETYPE + " like '%facebook%'" +
						" OR presence." + ContactsContract.Presence.MODE + " IS NOT NULL" + " )",
						new String[] {String.valueOf(nstContactId)}, null);
				if (cursor != null && cursor.moveToFirst()){
					HashSet<Integer> set = new HashSet<Integer>();
					do {
						// Columns are found by name because the projection is null, which returns
						// all columns.
						String dataType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
						String presence = null;
						try {
							// If reading the presence column fails, the error is only logged and
							// presence stays null.
							presence = cursor.getString(cursor.getColumnIndex(ContactsContract.Presence.MODE));
						} catch (Exception e){
							if(Z7Logger.isLoggable(Level.WARNING)){
								Z7Logger.log(Level.WARNING, PingUICommons.TAG, "Error in retrieving presence", e);
							}
						}
						
						// Each row can add several icons; the set drops duplicates when a contact
						// has many numbers or addresses.
						if(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(dataType)){
							String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		                    // continue in a do-while jumps to the moveToNext condition, so blank
		                    // rows are skipped and the loop still advances.
		                    if(data == null || data.trim().length() == 0)
		                    	continue;
		                    if(enabledList.contains("email")){
		                    	set.add(R.drawable.email_icon);	
		                    }
						} else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(dataType)){
							String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
		                    if(data == null || data.trim().length() == 0)
		                    	continue;
		                    if(enabledList.contains("call")){
		                    	// A phone number adds both call and sms icons when each is
		                    	// enabled.
		                    	set.add(R.drawable.call_icon);	
		                    }
		                    if(enabledList.contains("sms")){
		                    	set.add(R.drawable.sms_icon);	
		                    }
						}
						// This if is separate from the chain above, so an email row with presence
						// can add both the email icon and a chat icon.
						if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(dataType) || (
                                                        (presence != null && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(dataType)))){
							// Im.DATA and Email.DATA both name the data1 column, so for an email
							// row the address itself is read here.
							String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
		                    if(data == null || data.trim().length() == 0)
		                    	continue;
		                    // Addresses on this chat domain count as the facebook service; all
		                    // others count as im.
		                    if(data.contains("@chat.facebook.com")){
		                    	if(enabledList.contains("facebook")){
		                    		set.add(R.drawable.facebook_icon);
		                    	}
		                    }else {
		                    	if(enabledList.contains("im")){
			                    	set.add(R.drawable.im_icon);
		                    	}
		                    }
						} 
					} while (cursor.moveToNext());
					// Icons are returned in the fixed order of SOURCE_DRAWABLES, not in set order.
					return getSortedServiceList(set);
				}
		} catch (Exception ex){
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in getServicesByNativeContact ", ex);
		} finally {
			if ( cursor != null )
				cursor.close();
		}
		return DEFAULT_INTEGER_ARRAY;
	}
	
	private static Integer[] getSortedServiceList(HashSet<Integer> set) {
		// The array is sized to the set, and entries are copied in SOURCE_DRAWABLES order, so
		// display order does not depend on HashSet iteration.
		Integer[] list = new Integer[set.size()];
		int c = 0;
		for (Integer resId : PingUIConstants.SOURCE_DRAWABLES) {
			if (set.contains(resId)) {
				list[c++] = resId;
			}
		}
		return list;
	}
	
	/**
	 * Shares the class lock with getServicesByNativeContact.
	 */
	public synchronized static HashMap<Integer, Integer> getUnreadCounts(long pingContactId, Context context){
		Cursor cursor = null;
		try{
			// No selection string is given; the contact id goes only in the selection arguments.
			// Rows are read as count, service id and display name in columns 0, 1 and 2.
			cursor = context.getContentResolver().query(PingContent.PingEvents.CONTENT_URI_UNREAD, null, null, new String[]{pingContactId+""}, null);
			if (cursor != null){
				if(cursor.moveToFirst()){
					HashMap<Integer, Integer> unreadCounts = new HashMap<Integer, Integer>();
					while(!cursor.isAfterLast()){
						int unreadCount = cursor.getInt(0);
						String svcId = cursor.getString(1);
						String svcDisplayName = cursor.getString(2);
						// Rows resolving to the same icon are summed, e.g. rows of 3 and 2 that
						// both resolve to sms_icon give sms_icon -> 5.
						int resId = getResId(svcId, svcDisplayName);
						Integer prevCount = unreadCounts.get(resId);
						if(prevCount != null){
							unreadCount += prevCount;
						}
						unreadCounts.put(resId, unreadCount);
						cursor.moveToNext();
					}
					// A cursor with no first row falls through to the shared default map.
					return unreadCounts;
				}
			}
		} catch (Exception e){
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "Error in updateUnreadCounts. ", e);
		} finally {
			if ( cursor != null )
				cursor.close();
		}
		return DEFAULT_INTEGER_MAP;
	}
	
	public static int getPushResId(String applName, Context context){
		// Unlike getHBResId there is no fallback: an unknown name returns 0.
		int resId = context.getResources().getIdentifier(applName, "drawable", context.getPackageName());
		return resId;
	}
	public static String getContactDisplayName(long nstContactId, Context context){
		Cursor cursor = null;
		try{
			// Returns the first matching row's display name, which may itself be null; "" is
			// returned when no row exists or the query fails.
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PingUIConstants.CONTACTS_PROJECTION, ContactsContract.Contacts._ID + "=" + nstContactId, null, null);
			if (cursor != null){
				if(cursor.moveToFirst()){
					return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
			}
		} catch (Exception ee){
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in updateContactDetails for "+nstContactId, ee);
		} finally {
			if ( cursor != null )
				cursor.close();
		}
		return "";
	}
	
	public static boolean hasPhoneNumber(long nativeContactId, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] {String.valueOf(nativeContactId)}, null);
			// Only the row count matters: any phone row for the contact gives true.
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, TAG, "Error in hasPhoneNumber", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}
	
	public static void sendInvitation(long seven_contact_id, long contactid, String displayName, int inviteMode, String address, ArrayList<String> listPhone, ArrayList<String> listEmail, Context context, InstantMessagingService imapi){
		
		try{
			// The registered number is passed to each normalization call alongside the number
			// being normalized.
			String fromNumber = getRegisterdPhoneNumber(context);
			if (listPhone!=null){
				for (int i=0;i<listPhone.size();i++){
					String e164PhoneNumber = AddressBookUtils.normalizePhoneNumberEx(context, listPhone.get(i), fromNumber).e164PhoneNumber;
					
					// The caller's phone list is rewritten in place: each entry becomes its E.164
					// form plus a fixed suffix.
					listPhone.set(i, e164PhoneNumber + "@messaging.example");	
				}
			}
			
			// invite mode 1: the address is a phone number
			String inviteAddress = address;
			// For mode 1 the address is normalized the same way; other modes use the address
			// unchanged.
			if (inviteMode == 1){
				String e164PhoneNumber = AddressBookUtils.normalizePhoneNumberEx(context, address, fromNumber).e164PhoneNumber;
				inviteAddress = e164PhoneNumber + "@messaging.example";
			}
			
			String fromDisplayName = getPingAccountDisplayName(context);
			String messageText = context.getResources().getString(R.string.ping_sms_invite_text) + context.getResources().getString(R.string.ping_download_link);
			
			// Both the raw address and the derived inviteAddress are passed, and the lists are
			// joined with ';'. Any exception, including a null imapi, is logged and the invitation
			// is dropped.
			imapi.pingInviteBuddy(inviteMode, address, fromDisplayName, displayName, contactid, inviteAddress, Utility.getListAsString(listPhone, ";"), Utility.getListAsString(listEmail, ";"), messageText);
		}catch(Exception e) {
			if(Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "Exception in sendInvitation: ", e);
			}
		}
		
	}

	/**
     * Makes best effort to retrieve the email address of the registered
     * account's email address
     * 
     * @param context
     *            the context to use
     * @return the account email address, or the default display name if no
     *         account with a valid email address is found.
	 */
	public static String getPingAccountDisplayName(Context context) {
		String result = null;
		// Accounts of the fixed type are tried first; if there are none, every account on the
		// device is searched.
		Account[] accounts = AccountManager.get(context).getAccountsByType(
				"com.google");

		if ((accounts == null) || (accounts.length <= 0)) {
			accounts = AccountManager.get(context).getAccounts();
		}

		if (accounts != null && accounts.length > 0) {
			for (Account account : accounts) {
				String userName = account.name;
				// The first account name that passes email validation is used.
				if (Utility.validateEmailAddress(userName)) {
					result = userName;
					break;
				}
			}
		}
		
		// if no account with a valid email address is found, use the ping account default display name
		if(result == null){
			result = getPingAccountDefaultDisplayName(context);
		}
		
		return result;
	}


	/**
     * Returns default display name for logged in user. If only user name is
     * available then a lookup is performed to check if it is phone number. If
     * lookup succeeds then a contact display name is returned, else the user
     * name or a fixed default name is returned.
     * 
     * @param context
     *            the context to use
     * @return display name
	 */
	private static String getPingAccountDefaultDisplayName(Context context) {
		// Kept unless the account lookup below yields a non-empty name.
		String defaultDisplayName = "Acme Messaging Corp.";
		Cursor cursor = null;
		// This is -1 when no chat account exists, and is still used as the selection argument.
		int accountId = getPingChatAccountId(context);
		try {
			cursor = context.getContentResolver().query(
					Z7Content.Accounts.CONTENT_URI, null,
					"account_id = ? AND status!=5",
					new String[] { String.valueOf(accountId) }, null);

			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the column is missing; that error and a null
				// user name are both caught below, leaving the fixed name.
				final String userName = cursor.getString(cursor
						.getColumnIndexOrThrow("user_name"));
				if (userName.length() > 0) {
					String altDisplayName = getDisplayNameFromNumber(userName,
							context);
					// An empty result, e.g. from a user name like "@host", keeps the fixed name.
					if (altDisplayName.length() > 0) {
						defaultDisplayName = altDisplayName;
					}
				}
			}
		} catch (Exception exception) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG,
						"exception while fetching ping account: ", exception);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return defaultDisplayName;
	}

	private static String getDisplayNameFromNumber(final String userName,
			Context context) {
		String name = userName;
		// Only the part before the first '@' is looked up, e.g. "12345@host" becomes "12345".
		int position = name.indexOf('@');
		if (position >= 0) {
			name = name.substring(0, position);
		}

		String displayName = AddressBookUtils.getDisplayNameFromPhone(name, context);
		// When no contact matches, the stripped user name itself is returned.
		if (displayName == null) {
			displayName = name;
		}

		return displayName;
	}

}
