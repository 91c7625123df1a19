package com.pelvitec.Z7.app.ping.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactQueryConstants;
import com.pelvitec.Z7.common.contact.EnabledServices;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class PingUiCommons {
    /**
     * Shared empty results returned on every empty or failed lookup. Callers must not change
     * EMPTY_ICON_IDS or EMPTY_UNREAD_MAP, or later callers would see the change.
     */
    private static final Integer[] EMPTY_ICON_IDS = new Integer[0]; // Reuse empty arrays instead of creating new everytime
    private static final HashMap EMPTY_UNREAD_MAP = new HashMap();

    /**
     * Private preference file for UI state that is not tied to an account, such as transparency
     * and the registered phone.
     */
    public static SharedPreferences getPingPreferences(final Context mContext) {
        return mContext.getSharedPreferences("ping_ui_global", Context.MODE_PRIVATE);
    }

    /**
     * Uses commit, so the clear is written before this returns. It removes every key in this file.
     */
    public static void clearPingPreferences(final Context mContext) {
        getPingPreferences(mContext).edit().clear().commit();
    }

    /**
     * Defaults to 255 when no value has been saved.
     */
    public static int getTransparency(final Context mContext) {
        return getPingPreferences(mContext).getInt("transparency", 255);
    }

    public static boolean setTransparency(final int transparency, final Context mContext) {
        return getPingPreferences(mContext).edit().putInt("transparency", transparency).commit();
    }

    /**
     * Unlike transparency, this setting lives in the ping chat account's preferences. With no such
     * account it reads as 0.
     */
    public static int getLaunchSetting(final Context mContext) {
        final Z7Preferences prefs = PingAccounts.getPingChatAccount(mContext);
        if (prefs == null)
            return 0;
        else
            return prefs.getInt("launch_setting", 0);
    }

    /**
     * Returns false and stores nothing when there is no ping chat account.
     */
    public static boolean setLaunchSetting(final int launchSetting, final Context mContext) {
        final Z7Preferences prefs = PingAccounts.getPingChatAccount(mContext);
        if (prefs == null)
            return false;
        else
            return prefs.newEditor().putInt("launch_setting", launchSetting).commit();
    }

    public static void setRegisteredPhone(final Context mContext, final String phone) {
        getPingPreferences(mContext).edit().putString("registered_phone", phone).commit();
    }

    public static String getRegisteredPhone(final Context mContext) {
        // Returns an empty string when no phone has been registered.
        return getPingPreferences(mContext).getString("registered_phone", "");
    }

    /**
     * True only when the configured string has at least one non-whitespace character.
     */
    public static boolean isPushApplicationsConfigured(final Context mContext) {
        final String pushApplications = mContext.getResources().getString(R.string.client_android_push_applications);
        return ((pushApplications != null) && (pushApplications.trim().length() > 0));
    }

    // Returns the service name for a service icon, or an empty string.
    public static String getIconNameForDrawable(final int iconId) {
        // Any icon id not listed below maps to an empty string.
        String iconName = "";
        switch (iconId) {
            case R.drawable.im_icon:
                iconName = "im";
                break;
            case R.drawable.facebook_icon:
                iconName = "facebook";
                break;
            case R.drawable.call_icon:
                iconName = "call";
                break;
            case R.drawable.email_icon:
                iconName = "email";
                break;
            case R.drawable.sms_icon:
                iconName = "sms";
                break;
            }
        return iconName;
    }

    /**
     * Checks run in a fixed order. A "facebook" service wins over any serviceType, then the email
     * and im types, then calls. Anything else is treated as an SMS.
     */
    public static int getNotificationIcon(final String service, final String serviceType, final boolean acknowledged, final int callType) {
        if ("facebook".equals(service))
            return R.drawable.facebook_icon;

        if ("email".equals(serviceType)) {
            // acknowledged emails get the read icon
            return acknowledged ? R.drawable.email_icon_read : R.drawable.email_icon;

        } else if ("im".equals(serviceType))
            return R.drawable.im_icon;

        if ("call".equals(service)) {
            // Any callType other than incoming or outgoing shows the missed-call icon.
            if (callType == CallLog.Calls.INCOMING_TYPE)
                return R.drawable.si_phone_in;
            else if (callType == CallLog.Calls.OUTGOING_TYPE)
                return R.drawable.si_phone_out;
            else
                return R.drawable.si_phone_missed;
        } else
            // acknowledged messages get the read icon
            return acknowledged ? R.drawable.sms_icon_read : R.drawable.sms_icon;
    }

    /**
     * Uses the same precedence as getNotificationIcon, without the read or call-direction
     * variants. getUnreadCounts keys its map by this result, so changing it changes how counts
     * group.
     */
    public static int getServiceIcon(final String service, final String serviceType) {
        if ("facebook".equals(service))
            return R.drawable.facebook_icon;

        if ("email".equals(serviceType))
            return R.drawable.email_icon;
        else if ("im".equals(serviceType))
            return R.drawable.im_icon;

        return "call".equals(service) ? R.drawable.call_icon : R.drawable.sms_icon;
    }

    /**
     * Resolves the drawable by name at runtime. For example, "weather" looks up "hb_weather". An
     * id of 0 means no such drawable, and generic_isp is used instead.
     */
    public static int getHbServiceIcon(final Context context, final String serviceName) {
        final String resourceName = "hb_" + serviceName;
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        if (resourceId <= 0) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "No Icon for " + serviceName);
            resourceId = R.drawable.generic_isp;
        }
        return resourceId;
    }

    /**
     * A null serviceName throws NullPointerException here. For example, "Facebook" resolves
     * "facebook_icon".
     */
    public static int getServiceIconByName(final Context context, final String serviceName) {
        // Don't update the caller's variable. New string name is used locally.
        final String resourceName = serviceName.toLowerCase() + "_icon";
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        if (resourceId <= 0) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "No Icon for " + serviceName);
            resourceId = R.drawable.generic_isp;
        }
        return resourceId;
    }

    /**
     * Status codes map to bubbles as listed. Any other value, including 0, shows offline.
     */
    public static int getBubbleIcon(final int status) {
        int resource;
        switch (status) {
            case 1:
                resource = R.drawable.bubble_online;
                break;
            case 3:
                resource = R.drawable.bubble_busy;
                break;
            case 2:
                resource = R.drawable.bubble_away;
                break;
            case -1:
                resource = R.drawable.bubble_invite_sent;
                break;
            case -2:
                resource = R.drawable.bubble_send_invite;
                break;
            default:
                resource = R.drawable.bubble_offline;
            }

        return resource;
    }

    public static final void startPingService(final Context context) {
        final Intent pingIntent = new Intent("com.valrevio.Z7.service.PING");
        // A service intent must name its package.
        pingIntent.setPackage(context.getPackageName());
        context.startService(pingIntent);
    }

    /**
     * Today shows only the time. The last six days show weekday and time. Anything older shows a
     * numeric date.
     */
    public static String formatPingDate(final long date, final Context context) {
        final boolean isNow = DateUtils.isToday(date);
        int format = DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        if (isNow)
            format |= DateUtils.FORMAT_SHOW_TIME;
        else {
            // within the last 6 days, show time and day of week; older dates show a numeric date
            final Calendar then = Calendar.getInstance();
            // Goes back six days and then to midnight, so that whole day counts. On a Friday the
            // cutoff is the previous Saturday 00:00. Any later date not today, including one in
            // the future, takes the weekday branch.
            then.add(Calendar.DAY_OF_MONTH, -6);
            then.set(Calendar.HOUR_OF_DAY, 0);
            then.set(Calendar.MINUTE, 0);
            then.set(Calendar.SECOND, 0);
            then.set(Calendar.MILLISECOND, 0);

            if (date >= then.getTimeInMillis())
                format |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY;
            else {
                format |= DateUtils.FORMAT_SHOW_DATE; // show date
                format |= DateUtils.FORMAT_NUMERIC_DATE; // show numeric date
            }
        }
        return DateUtils.formatDateTime(context, date, format);
    }

    /**
     * Returns null for an unrecognised service. If the ping contact is not found, -1 is passed on
     * as the contact id.
     */
    public static ArrayList getServiceEvents(final long pingContactId, final String chatService, final Context context) {
        final long contactId = PingUiCommons.lookupContactId(pingContactId, context);
        ArrayList serviceItems = null;
        if ("email".equals(chatService))
            serviceItems = AddressBookUtils.queryEmailAddresses(contactId, context);
        else if ("facebook".equals(chatService))
            serviceItems = AddressBookUtils.queryImAddresses(contactId, context, chatService);
        else if ("im".equals(chatService))
            serviceItems = AddressBookUtils.getImAddresses(contactId, context);
        else if ("call".equals(chatService) || "sms".equals(chatService))
            serviceItems = AddressBookUtils.queryPhoneNumbers(contactId, true, false, context, PingUiCommons.getRegisteredPhone(context));
        return serviceItems;
    }

    /**
     * The id list is the concatenation of the following strings
     * <accountId>::<contactUser>::<chatId>::
     */
    public static Intent buildServiceIntent(final String serviceName, final String serviceType, final String idList) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Token indexes below assume the "<accountId>::<contactUser>::<chatId>::" layout. A
        // missing token throws IndexOutOfBoundsException, and a non-numeric id throws
        // NumberFormatException. Neither is caught here.
        final ArrayList tokens = PingUiCommons.splitIdList(idList);
        // Email and im are matched on serviceType first, and the rest on serviceName. An unmatched
        // service gets a VIEW intent with no data or type. Facebook returns null, so callers must
        // handle null.
        if ("email".equals(serviceType)) {
            final long messageId = Long.parseLong((String) tokens.get(1)); // 1 - msgid
            intent.setType("vnd.android.cursor.item/vnd.seven.email");
            intent.putExtra("message_id", messageId);
        } else if ("im".equals(serviceType)) {
            final String account = (String) tokens.get(1); // 1 - account
            final int accountId = Integer.parseInt((String) tokens.get(0)); // 0 - accountid
            final long chatId = Long.parseLong((String) tokens.get(2)); // 2 - chatid
            intent.setType("vnd.android.cursor.item/im-chats");
            intent.putExtra("chatId", chatId);
            intent.putExtra("accountId", accountId);
            intent.putExtra("from", account);
        } else if ("call".equals(serviceName)) {
            final String user = (String) tokens.get(1);
            intent.setData(Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, user));
        } else if ("sms".equals(serviceName)) {
            final String smsId = (String) tokens.get(1);
            intent.setData(Uri.parse("content://mms-sms/conversations/" + smsId));
        } else if ("facebook".equals(serviceName)) {
            intent = null;
        }

        return intent;
    }

    public static Intent buildActionIntent(final String action) {
        Intent intent;
        // A null or empty action gives null instead of an intent.
        if ((action == null) || (action.length() <= 0)) {
            intent = null;
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, "PingUICommons", "Empty Action. Cannot execute.");

        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(action));
            } catch (final Exception e) {
                intent = null;
                if (Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in executeAction() " + action, e);
            }
        }

        return intent;
    }

    private static ArrayList splitIdList(final String idList) {
        // StringTokenizer treats each ':' as a delimiter and drops empty tokens. "5::bob::12::"
        // gives [5, bob, 12]. A single ':' inside a value would also split it.
        final StringTokenizer tokenizer = new StringTokenizer(idList, "::");
        final ArrayList tokens = new ArrayList();
        while (tokenizer.hasMoreTokens())
            tokens.add(tokenizer.nextToken());
        return tokens;
    }

    public static boolean hasPingChatAccount(final Context context) {
        // Valid account ids are positive. The -1 returned when there is no account fails this
        // check.
        return (PingUiCommons.getPingChatAccountId(context) > 0);
    }

    /**
     * @return account id of ping chat account, or -1 if there is none.
     */
    public static int getPingChatAccountId(final Context context) {
        Cursor accountCursor = null;
        int pingAccountId = -1;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            accountCursor = contentResolver.query(Accounts.accountsUri, ContactQueryConstants.rawContactAccountProjection,
                    ContactQueryConstants.accountSelection, null, null);

            // Column 0 is the account id and column 1 the account type. The first row whose type
            // is "mylife" wins.
            if ((accountCursor != null) && (accountCursor.getCount() > 0)) {
                if (accountCursor.moveToFirst())
                    do {
                        if (accountCursor.getString(1).equals("mylife")) {
                            pingAccountId = accountCursor.getInt(0);
                            break;
                        }
                    } while (accountCursor.moveToNext());
            }

        } catch (final Exception e) {
            // Any failure, including a null type in column 1, leaves the result at -1.
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in getPingChatAccountId ", e);
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        return pingAccountId;
    }

    /**
     * Maps a ping contact id to its native contact id. Returns -1 when there is no row or the
     * query fails.
     */
    public static long lookupContactId(final long pingId, final Context context) {
        Cursor cursor = null;

        try {
            final Uri uri = Uri.withAppendedPath(PingContactsContract.PING_CONTACTS_URI, "" + pingId);
            final ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, new String[] { "contact_id" }, null, null, null);
            if ((cursor != null) && cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return -1;
        } catch (final Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in getContactString ", e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks native contact fields and returns the available services.
     */
    public static synchronized final Integer[] getContactServiceIcons(final long contactId, final Context context) {
        Cursor cursor = null;
        Integer[] services = PingUiCommons.EMPTY_ICON_IDS;
        try {
            final ArrayList enabledServices = EnabledServices.getEnabledServices(context);
            if (enabledServices == null)
                return services;

            final ContentResolver contentResolver = context.getContentResolver();
            // The presence clause also admits rows of other mimetypes that carry a presence mode.
            // Those rows are only used for the IM check below.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    "contact_id=? AND (mimetype = 'vnd.android.cursor.item/phone_v2' OR mimetype = 'vnd.android.cursor.item/email_v2' OR mimetype = 'vnd.android.cursor.item/im' OR mimetype like '%facebook%' OR presence.mode IS NOT NULL )",
                    new String[] { String.valueOf(contactId) }, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                final HashSet detectedServices = new HashSet();

                do {
                    final String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    String presence = null;
                    // If reading the mode column fails, presence stays null and the row is still
                    // evaluated.
                    try {
                        presence = cursor.getString(cursor.getColumnIndex("mode"));
                    } catch (final Exception e) {
                        if (Z7Logger.isLoggable(Level.WARNING))
                            Z7Logger.log(Level.WARNING, "PingUICommons", "Error in retrieving presence", e);
                    }

                    if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                        final String user = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        // In a do-while, continue jumps to moveToNext, so a blank address skips
                        // only this row.
                        if ((user == null) || (user.trim().length() == 0))
                            continue;

                        if (enabledServices.contains("email"))
                            detectedServices.add(R.drawable.email_icon);

                    } else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                        final String user = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

                        if ((user == null) || (user.trim().length() == 0))
                            continue;

                        if (enabledServices.contains("call"))
                            detectedServices.add(R.drawable.call_icon);
                        if (enabledServices.contains("sms"))
                            detectedServices.add(R.drawable.sms_icon);
                    }

                    // This is not an else branch. An email row with presence also counts as an IM
                    // address. An address containing "@chat.facebook.com" counts as Facebook
                    // instead of IM.
                    if ("vnd.android.cursor.item/im".equals(mimeType) || ((presence != null) && "vnd.android.cursor.item/email_v2".equals(mimeType))) {
                        final String user = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        if ((user != null) && (user.trim().length() > 0))
                            if (user.contains("@chat.facebook.com")) {
                                if (enabledServices.contains("facebook"))
                                    detectedServices.add(R.drawable.facebook_icon);
                            } else if (enabledServices.contains("im"))
                                detectedServices.add(R.drawable.im_icon);
                    }
                } while (cursor.moveToNext());

                // Orders the detected icons by SERVICE_ICONS instead of HashSet order.
                services = PingUiCommons.toIconArray(detectedServices);
            }
        } catch (final Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in getServicesByNativeContact ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return services;
    }

    // This has to preserve the ordering in SERVICE_ICONS
    private static Integer[] toIconArray(final HashSet serviceSet) {
        final Integer[] serviceIds = new Integer[serviceSet.size()];
        int index = 0;
        for (final int icon : PingUiProjections.SERVICE_ICONS) {
            if (serviceSet.contains(icon))
                serviceIds[index++] = icon;
        }

        return serviceIds;
    }

    /**
     * Sums unread counts per service icon. Two rows that both map to sms_icon, with 2 and 3, give
     * 5. Columns are 0 count, 1 service and 2 service type. With no rows or an error, the shared
     * empty map is returned.
     */
    public static synchronized HashMap getUnreadCounts(final long contactId, final Context context) {
        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            // The contact id goes in as the only selection argument, with no selection string of
            // its own.
            cursor = contentResolver.query(PingEvents.unreadUri, null, null, new String[] { "" + contactId }, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                final HashMap unreadMap = new HashMap();

                while (!cursor.isAfterLast()) {
                    final int count = cursor.getInt(0);
                    final Integer service = PingUiCommons.getServiceIcon(cursor.getString(1), cursor.getString(2));
                    final Object currentCount = unreadMap.get(service);
                    unreadMap.put(service, (currentCount != null) ? (count + ((Integer) currentCount).intValue()) : count);
                    cursor.moveToNext();
                }

                return unreadMap;
            }
        } catch (final Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in updateUnreadCounts. ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return PingUiCommons.EMPTY_UNREAD_MAP;
    }

    public static String getContactDisplayName(final long contactId, final Context context) {
        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            // The contact id is concatenated into the selection. Returns an empty string when the
            // contact is not found or the query fails.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, PingUiProjections.DISPLAY_NAME_COLUMNS, "_id=" + contactId,
                    null,
                    null);

            if ((cursor != null) && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        } catch (final Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "Error in updateContactDetails for " + contactId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Prefers Google accounts and otherwise scans every account. The first name that is a valid
     * email wins. With none, the ping chat account name is used.
     */
    public static String getPingAccountName(final Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if ((accounts == null) || (accounts.length <= 0))
            accounts = AccountManager.get(context).getAccounts();

        if ((accounts != null) && (accounts.length > 0)) {
            for (final Account account : accounts) {
                final String user = account.name;
                if (AppUtility.isValidEmail(user))
                    return user;
            }
        }
        return PingUiCommons.getPingUserName(context);
    }

    private static String getPingUserName(final Context context) {
        // Kept when there is no ping account row, the user name is empty, or no display name
        // resolves. With no ping account the id is -1.
        String name = "Example Corp";
        final int accountId = PingUiCommons.getPingChatAccountId(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Accounts.accountsUri, null, "account_id = ? AND status!=5",
                    new String[] { String.valueOf(accountId) }, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                final String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                if (userName.length() > 0) {
                    name = PingUiCommons.getAccountDisplayName(userName, context);
                    if (name.length() <= 0)
                        name = "Example Corp";
                }
            }
        } catch (final Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "PingUICommons", "exception while fetching ping account: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return name;
    }

    /**
     * Strips everything from '@' on and looks the rest up as a phone number. "15551234@host" looks
     * up "15551234" and falls back to it when no contact has that number.
     */
    private static String getAccountDisplayName(final String userName, final Context context) {
        final int index = userName.indexOf('@');
        final String number = (index >= 0) ? userName.substring(0, index) : userName;
        final String name = AddressBookUtils.lookupDisplayNameByPhone(number, context);
        return (name != null) ? name : number;
    }
}
