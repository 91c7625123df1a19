package com.pelvitec.Z7.app.timescape;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Arrays;
import java.util.logging.Level;

public class TimescapeProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);;
    private static final int TIMESCAPE_SETTINGS_DESCRIPTION = 0;
    private static final int TIMESCAPE_SETTINGS_STATUS = 1;
    private static final int TIMESCAPE_UNREAD_COUNT = 2;
    private static final int TIMESCAPE_EMAILS = 3;

    private Context context;

    static {
        uriMatcher.addURI("com.valrevio.Z7.provider.timescape", "settings/status_description",
                TIMESCAPE_SETTINGS_DESCRIPTION);
        uriMatcher.addURI("com.valrevio.Z7.provider.timescape", "settings/status", TIMESCAPE_SETTINGS_STATUS);
        uriMatcher.addURI("com.valrevio.Z7.provider.timescape", "emails/unread", TIMESCAPE_UNREAD_COUNT);
        uriMatcher.addURI("com.valrevio.Z7.provider.timescape", "emails", TIMESCAPE_EMAILS);
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        Log.i("TimescapeProvider", "\tQUERY: " + uri + "; sel: " + selection + "; args: "
                + Arrays.toString(selectionArgs) + "; sort: " + sortOrder);
        Cursor returnCursor = null;
        if (uri == null) {
            throw new IllegalArgumentException("Null URI passed: " + uri);
        }
        switch (uriMatcher.match(uri)) {
        case TIMESCAPE_SETTINGS_DESCRIPTION:
            returnCursor = querySettingsDescription();
            break;
        case TIMESCAPE_SETTINGS_STATUS:
            returnCursor = querySettingsStatus();
            break;
        case TIMESCAPE_UNREAD_COUNT:
            returnCursor = queryUnreadCount();
            break;
        case TIMESCAPE_EMAILS:
            returnCursor = queryEmails(selection, selectionArgs, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (returnCursor != null) {
            returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return returnCursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // value of "selection" looks like "_id='586'"
        int mailId;
        int accountId = 0;
        int folderId = 0;
        try {
            mailId = Integer.parseInt(selection.substring(selection.indexOf("'") + 1,
                    selection.lastIndexOf("'")));
        } catch (NumberFormatException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "TimescapeProvider", "unable to parse email id form selection\n"
                        + e.toString());
            }
            return 0;
        }
        // find account id and folder id
        Cursor emailCursor = null;
        try {
            emailCursor = context.getContentResolver().query(Emails.emailsUri,
                    new String[] { "_id", "account_id", "folder_id" },
                    "_id=" + mailId, null, null);
            if (emailCursor != null && emailCursor.moveToFirst()) {
                accountId = emailCursor.getInt(emailCursor.getColumnIndex("account_id"));
                folderId = emailCursor.getInt(emailCursor.getColumnIndex("folder_id"));
                emailCursor.close();
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "TimescapeProvider", e.toString());
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
        // Publish message update
        final Intent intent = new Intent("com.valrevio.Z7.PIVOT_ITEM_UPDATED");
        intent.putExtra("message_id", mailId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("folder_id", folderId);
        intent.putExtra("is_read", values.getAsInteger("is_unread") == 0);
        context.sendBroadcast(intent);
        return 1;
    }

    private Cursor queryEmails(final String selection, final String[] selectionArgs, final String sortOrder) {
        final MatrixCursor returnCursor = new MatrixCursor(TimescapeContract.emailColumns);
        final Cursor emailCursor = context.getContentResolver().query(Emails.unifiedEmailsUri,
                TimescapeContract.emailProjection, selection, selectionArgs, sortOrder);
        if (emailCursor != null) {
            try {
                while (emailCursor.moveToNext()) {
                    returnCursor.addRow(new String[] {
                            emailCursor.getString(emailCursor.getColumnIndex("_id")),
                            // from_email
                            emailCursor.getString(emailCursor.getColumnIndex("_from_email")),
                            // from_name
                            emailCursor.getString(emailCursor.getColumnIndex("_from")),
                            // subject
                            emailCursor.getString(emailCursor.getColumnIndex("subject")),
                            // body
                            emailCursor.getString(emailCursor.getColumnIndex("body")),
                            // delivery_time
                            emailCursor.getString(emailCursor.getColumnIndex("delivery_time")),
                            // created
                            emailCursor.getString(emailCursor.getColumnIndex("created")),
                            // modified
                            emailCursor.getString(emailCursor.getColumnIndex("modified")),
                            // is_unread
                            emailCursor.getString(emailCursor.getColumnIndex("is_unread")),
                            // attachments
                            emailCursor.getString(emailCursor
                                    .getColumnIndex("attachments_")) });
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "TimescapeProvider", e.toString());
                }
            } finally {
                emailCursor.close();
            }
        }
        return returnCursor;
    }

    /*
     * Query the provider for settings status.
     */
    private Cursor querySettingsStatus() {
        final MatrixCursor returnCursor;
        Integer[] settingsValues;
        int isAccountSetup;

        if (isAccountSetUp()) {
            isAccountSetup = 1;
        } else {
            isAccountSetup = 0;
        }
        settingsValues = new Integer[] { isAccountSetup };
        returnCursor = new MatrixCursor(TimescapeContract.settingsStatusColumns);
        returnCursor.addRow(settingsValues);
        return returnCursor;
    }

    /*
     * Queries provider for settings description.
     */
    private Cursor querySettingsDescription() {
        final MatrixCursor returnCursor;
        String[] settingsDescription;

        if (isAccountSetUp()) {
            settingsDescription = new String[] { context
                    .getString(R.string.timescape_account_setup_completed) };
        } else {
            settingsDescription = new String[] { context
                    .getString(R.string.timescape_account_setup_required) };
        }
        returnCursor = new MatrixCursor(TimescapeContract.settingDescriptionColumns);
        returnCursor.addRow(settingsDescription);
        return returnCursor;

    }

    /*
     * Determines if the account has been set up
     * 
     * @return true if you have an account
     */
    private boolean isAccountSetUp() {
        return AppUtility.hasAccounts(context);
    }

    private Cursor queryUnreadCount() {
        final MatrixCursor returnCursor;
        int unreadCount = 0;
        Cursor emailCursor = null;

        try {
            emailCursor = context.getContentResolver().query(Emails.unifiedEmailsUri,
                    TimescapeContract.idColumns, "is_unread=1", null, null);

            if (emailCursor != null) {
                unreadCount = emailCursor.getCount();
            }

        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        final Integer[] unreadCountArray = new Integer[] { unreadCount };
        returnCursor = new MatrixCursor(TimescapeContract.unreadCountColumns);
        returnCursor.addRow(unreadCountArray);
        return returnCursor;
    }

}
