/*
 * Routes content URIs to SQLite tables for IM contacts, contact lists, blocked users, presence,
 * messages, avatars, chats and invitations, and to a few email tables. Each call first asks a
 * UriDispatcher for a DataProvider and, when one is returned, hands the whole operation to it.
 * Otherwise a UriMatcher code picks the table, the joins, the projection map and the WHERE
 * conditions taken from path segments. Writes run in their own transaction unless applyBatch is
 * running on the same thread, which wraps every operation in one transaction and queues change
 * notifications per thread until the batch succeeds. onCreate must run first, because every other
 * method uses the collaborators it builds.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.common.contract.Avatars;
import com.pelvitec.Z7.common.contract.BlockedList;
import com.pelvitec.Z7.common.contract.Chats;
import com.pelvitec.Z7.common.contract.ContactLists;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Invitations;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.common.contract.Presence;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Content provider for the IM contacts, contact lists, messages, chats, avatars,
 * presence and invitations as well as the email search, settings, pending and
 * key map tables. URIs handled by a {@link DataProvider} are passed on to it.
 */
public abstract class Z7ContentProvider extends ContentProvider {

    /**
     * Source of the readable and writable database used by every query and write here, and also
     * passed to DataProvider handlers.
     */
    private EmailDatabaseHelper database;

    /**
     * Client configuration manager; query calls requireClientId on it before reading this
     * provider's own tables, and the dispatcher is built with it.
     */
    private ClientConfigManager service;

    /**
     * Decides for each URI whether a DataProvider takes the call; query, getType, insertRecord,
     * deleteInternal and updateInternal all consult it before their own switch.
     */
    private UriDispatcher uriRouter;
    /**
     * Maps URIs to the integer codes used by every switch in this class; the same instance is
     * handed to the dispatcher in onCreate.
     */
    private UriMatcher uriMatcher;

    /**
     * Per-thread batch flag, set to true only inside applyBatch. On a thread that never batched it
     * stays null, which isBatchMode treats as false; being per thread, one binder thread's batch
     * never changes how another thread's writes behave.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
    /**
     * Per-thread list of URIs to notify once the current batch commits; addPendingNotify fills it
     * without duplicates and applyBatch flushes and clears it.
     */
    private final ThreadLocal<ArrayList<Uri>> pendingUris = new ThreadLocal<ArrayList<Uri>>();

    protected Z7ContentProvider(String authority, String databaseName, int version) {
    }

    /**
     * Supplies this provider's authority, the email.db file name and schema version 51 to the
     * protected constructor.
     */
    public Z7ContentProvider() {
        this("com.valrevio.Z7.provider.email", "email.db", 51);
    }

    /**
     * Builds the collaborators in dependency order: the dispatcher needs both the matcher and the
     * config manager, so they are created before it. Returning true tells the platform the
     * provider loaded.
     */
    @Override
    public boolean onCreate() {
        database = new EmailDatabaseHelper(getContext());
        service = ClientConfigManager.getInstance(getContext());

        uriMatcher = new ProviderUriMatcher();

        uriRouter = new UriDispatcher(getContext(), uriMatcher, service);

        return true;
    }

    /**
     * Two read paths: a dispatcher handler answers with the readable database, otherwise the
     * own-table path runs after the client id check. The result may be null when the own-table
     * query fails.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Z7Logger.info("Z7ContentProvider", "Query: " + uri);
        Cursor cursor;

        // A null handler means the dispatcher does not claim this URI; handlers get onStart before
        // a read, while the write paths call onStop instead.
        DataProvider dataProvider = uriRouter.createHandler(uri);
        if (dataProvider != null) {
            dataProvider.onStart();
            cursor = dataProvider.query(database.getReadableDatabase(), uri, projection, selection,
                    selectionArgs, sortOrder);
        } else {

            // The client id is required only before reading this class's own tables, not for URIs
            // a handler serves.
            service.requireClientId();

            cursor = queryDatabase(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    /**
     * Serves the email tables (codes 1031 to 1230) with one query builder and passes every other
     * code, with the caller's arguments unchanged, to queryUri. Returns null if the query or the
     * notification setup throws.
     */
    private Cursor queryDatabase(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;

        SQLiteDatabase db = database.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            // Item codes add an _id filter from path segment 1, escaped as a quoted string
            // literal, then fall through to the matching collection case to set the table and
            // projection; a segment "5" gives the filter _id='5'.
            case 1032:
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            case 1031:
                qb.setTables("search");
                qb.setProjectionMap(ProjectionMaps.contactInfoColumns);
                orderBy = sortOrder;
                break;
            case 1061:
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            case 1060:
                qb.setTables("settings");
                qb.setProjectionMap(ProjectionMaps.extendedPropertyColumns);
                orderBy = sortOrder;
                break;
            case 1063:
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            case 1062:
                qb.setTables("pending");
                qb.setProjectionMap(ProjectionMaps.syncItemColumns);
                orderBy = sortOrder;
                break;
            // The field map table is reached only as a collection; it has no item code here.
            case 1090:
                qb.setTables("fieldmap");
                qb.setProjectionMap(ProjectionMaps.contactMappingColumns);
                orderBy = sortOrder;
                break;
            // The key map table has no projection map, so the caller's column names go to SQLite
            // as given.
            case 1230:
                qb.setTables("easkeymap");
                // Only a null sort gets server_key here; an empty string passes through and is
                // turned into null by getSortOrder below, which has no case for 1230, so "" sorts
                // nothing while null sorts by server_key.
                orderBy = sortOrder == null ? "server_key" : sortOrder;
                break;
            default:
                return queryUri(uri, projection, selection, selectionArgs, sortOrder);
        }

        // A null or empty caller sort falls back to the per-table default, for example name ASC
        // for the search table.
        String sortBy = TextUtils.isEmpty(orderBy) ? getSortOrder(uri) : orderBy;

        Cursor c = null;
        try {
            // Get a cursor
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortBy);

            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // A failed query is logged and the method returns null rather than throwing; the close
            // step covers a cursor created before setNotificationUri failed.
            Log.e("Z7ContentProvider", "query:" + selection + "[" + selectionArgs + "]"
                    + projection, e);
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    /**
     * Default sort for the email tables, the same for an item code and its collection code; every
     * other code, including 1230, gets null, meaning no ORDER BY.
     */
    private String getSortOrder(Uri uri) {
        String sortOrder;
        switch (uriMatcher.match(uri)) {
            case 1031:
            case 1032:
                sortOrder = "name ASC";
                break;
            case 1060:
            case 1061:
                sortOrder = "_id ASC";
                break;
            case 1062:
            case 1063:
                sortOrder = "account_id ASC";
                break;
            case 1090:
                sortOrder = "contact_id ASC";
                break;
            default:
                sortOrder = null;
                break;
        }

        return sortOrder;
    }

    /**
     * Builds the IM table queries: the caller's selection comes first, then each case ANDs its own
     * conditions drawn from constants or path segments. No default sort is applied, the grouping
     * is set only for code 30, and an unknown code throws IllegalArgumentException. Like
     * queryDatabase it returns null if the query throws.
     */
    protected Cursor queryUri(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        StringBuilder where = new StringBuilder();

        // The caller's selection is appended as written; conditions added below are joined to it
        // with AND by appendCondition and appendWhereClause.
        if (selection != null) {
            where.append(selection);
        }

        String groupBy = null;

        int matchUri = uriMatcher.match(uri);
        Log.d("Z7ContentProvider", "query " + uri + ", match " + matchUri
                + ", where " + selection);
        // Logs each selection argument on its own line for debugging.
        if (selectionArgs != null) {
            int len = selectionArgs.length;
            for (int iLoop = 0; iLoop < len; ++iLoop) {
                Log.d("Z7ContentProvider", "     selectionArg: " + selectionArgs[iLoop]);
            }
        }
        switch (matchUri) {
            case 18:
                // Left outer joins keep every contact row even when no presence, chat or avatar
                // row matches; the joined columns are then null.
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                        + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)"
                        + " LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact"
                        + " AND contacts.account = avatars.account_id)");
                qb.setProjectionMap(ProjectionMaps.imContactColumns);
                break;
            case 19:
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)");
                qb.setProjectionMap(ProjectionMaps.imContactColumns);
                break;
            case 20:
                qb.setTables("contacts");
                break;
            case 21:
                // Adds the accounts join and keeps only contacts with a chat that has a last
                // message date.
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                        + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)"
                        + " LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact"
                        + " AND contacts.account = avatars.account_id)"
                        + " LEFT OUTER JOIN accounts ON (accounts.account_id = contacts.account)");
                qb.setProjectionMap(ProjectionMaps.imContactWithAccountColumns);
                appendWhereClause(where, "chats.last_message_date IS NOT NULL");
                break;
            case 22:
                // Same four-table join as code 18, limited to the account given by the last path
                // segment.
                setContactsJoinQuery(qb, where, uri);
                break;
            case 23:
                setContactsJoinQuery(qb, where, uri);
                appendWhereClause(where, "chats.last_message_date IS NOT NULL");
                break;
            case 24:
                // Contacts with no chat activity whose subscription status is not 2.
                setContactsJoinQuery(qb, where, uri);
                appendWhereClause(where, "chats.last_message_date IS NULL");
                appendWhereClause(where, "(fromSubscriptionStatus!=2)");
                break;
            case 25:
                setContactsJoinQuery(qb, where, uri);
                // Codes 25 and 26 split the account's contacts on mode 7 (not equal versus equal),
                // both dropping subscription statuses 2 and 3.
                appendCondition(where, "mode", "!=", Integer.valueOf(7));
                appendWhereClause(where, "(fromSubscriptionStatus!=2)");
                appendWhereClause(where, "(fromSubscriptionStatus!=3)");
                break;
            case 26:
                setContactsJoinQuery(qb, where, uri);
                appendCondition(where, "mode", "=", Integer.valueOf(7));
                appendWhereClause(where, "(fromSubscriptionStatus!=2)");
                appendWhereClause(where, "(fromSubscriptionStatus!=3)");
                break;
            case 27:
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                        + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)"
                        + " LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact"
                        + " AND contacts.account = avatars.account_id)");
                qb.setProjectionMap(ProjectionMaps.imContactColumns);
                // look up by id not list name
                appendCondition(where, "contacts._id", "=", uri.getPathSegments().get(1));
                break;
            case 30:
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                        + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)");
                qb.setProjectionMap(ProjectionMaps.imContactColumns);
                appendCondition(where, "mode", "!=", Integer.valueOf(7));
                appendWhereClause(where, "chats.last_message_date IS NULL");
                appendWhereClause(where, "(fromSubscriptionStatus!=2)");
                // Rows are grouped by contactList, so the cursor holds one row per list value.
                groupBy = "contactList";
                break;
            case 31:
                qb.setTables("contacts LEFT OUTER JOIN presence ON "
                        + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                        + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)"
                        + " LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact"
                        + " AND contacts.account = avatars.account_id)");
                qb.setProjectionMap(ProjectionMaps.imContactColumns);
                // Only contacts whose subscription status is 2, using the full contact join.
                appendWhereClause(where, "(contacts.fromSubscriptionStatus=2)");
                break;
            case 33:
                // The account filter from segment 2 is added, then control falls through so 33
                // shares code 32's table and projection.
                appendCondition(where, "account", "=", uri.getPathSegments().get(2));
            case 32:
                qb.setTables("contactList");
                qb.setProjectionMap(ProjectionMaps.contactListColumns);
                break;
            case 34:
                qb.setTables("contactList");
                // look up by id not list name
                appendCondition(where, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 35:
                // Blocked users are joined with their avatars by username and account, keeping
                // rows that have no avatar.
                qb.setTables("blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact"
                        + " AND blockedList.account = avatars.account_id)");
                qb.setProjectionMap(ProjectionMaps.blockedListColumns);
                break;
            case 36:
                qb.setTables("blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact"
                        + " AND blockedList.account = avatars.account_id)");
                qb.setProjectionMap(ProjectionMaps.blockedListColumns);
                appendCondition(where, "account", "=", uri.getPathSegments().get(2));
                break;
            case 40:
                qb.setTables("presence");
                break;
            case 50:
                qb.setTables("messages");
                break;
            case 51:
                qb.setTables("messages");
                // Account comes from segment 1 and contact from segment 2; the contact is
                // URL-decoded first, so "a%20b" matches the stored value "a+b".
                appendCondition(where, "account", "=", uri.getPathSegments().get(1));
                appendCondition(
                        where,
                        "contact",
                        "=",
                        decodeUrlSegment(uri.getPathSegments()
                                .get(2)));
                break;
            case 52:
                qb.setTables("messages");
                // look up by id not list name
                appendCondition(where, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 60:
                qb.setTables("avatars");
                break;
            case 62:
                qb.setTables("avatars");
                // The avatar owner's account is read from segment 2.
                appendCondition(where, "account_id", "=", uri.getPathSegments().get(
                        2));
                break;
            case 70:
                qb.setTables("chats");
                break;
            case 72:
                qb.setTables("chats");
                // Segment 1 here is the contact id, not the chat row id as in code 73.
                appendCondition(where, "contact_id", "=", uri.getPathSegments().get(1));
                break;
            case 73:
                qb.setTables("chats");
                // look up by id not list name
                appendCondition(where, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 100:
                qb.setTables("invitations");
                break;
            case 101:
                qb.setTables("invitations");
                appendCondition(where, "_id", "=", uri.getPathSegments().get(1));
                break;
            default:
                // Codes without a case here, even ones getType knows, are rejected.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = database.getReadableDatabase();

        Cursor c = null;
        try {
            // Grouping applies only to code 30; no HAVING or LIMIT is passed, and the caller's
            // sort is used as given.
            c =
                    qb.query(db, projection, where.toString(), selectionArgs, groupBy, null,
                            sortOrder, null);

            if (c != null) {

                Uri notifyUri;
                // Listed contact codes watch the contacts collection, so any write that notifies
                // Contacts.contactsUri refreshes them; codes 18, 24, 27, 31 and all others watch
                // the request URI itself.
                switch (matchUri) {
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 25:
                case 26:
                case 30:
                    notifyUri = Contacts.contactsUri;
                    break;
                default:
                    notifyUri = uri;
                    break;
                }

                Log.d("Z7ContentProvider", "set notify url " + notifyUri);
                c.setNotificationUri(getContext().getContentResolver(), notifyUri);

            }
        } catch (Exception e) {
            // Any failure is logged and reported to the caller as a null cursor.
            Log.e("Z7ContentProvider", "query db caught ", e);
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return c;

    }

    /**
     * Shared setup for codes 22 to 26: the full contact, presence, chat and avatar join plus an
     * account filter from the last path segment, ANDed after any existing WHERE text.
     */
    private void setContactsJoinQuery(SQLiteQueryBuilder qb, StringBuilder where, Uri uri) {
        qb.setTables("contacts LEFT OUTER JOIN presence ON "
                + "(contacts.username = presence.contact and contacts.account = presence.account_id)"
                + " LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)"
                + " LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact"
                + " AND contacts.account = avatars.account_id)");
        qb.setProjectionMap(ProjectionMaps.imContactColumns);
        appendCondition(where, "account", "=", uri.getLastPathSegment());
    }

    /**
     * Returns the handler's type when the dispatcher claims the URI, otherwise a fixed MIME string
     * per code, dir for collections and item for single rows; an unknown code throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        DataProvider dataProvider = uriRouter.createHandler(uri);
        String returnValue;
        if (dataProvider != null) {
            dataProvider.onStart();
            returnValue = dataProvider.getType(uri);
        } else {
            switch (uriMatcher.match(uri)) {
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 30:
                case 31:
                    returnValue = "vnd.android.cursor.dir/im-contacts";
                    break;
                case 27:
                    returnValue = "vnd.android.cursor.item/im-contacts";
                    break;
                case 32:
                case 33:
                    returnValue = "vnd.android.cursor.dir/im-contactLists";
                    break;
                case 34:
                    returnValue = "vnd.android.cursor.item/im-contactLists";
                    break;
                case 35:
                case 36:
                    returnValue = "vnd.android.cursor.dir/im-blockedList";
                    break;
                case 40:
                case 44:
                    returnValue = "vnd.android.cursor.dir/im-presence";
                    break;
                case 50:
                case 51:
                    returnValue = "vnd.android.cursor.dir/im-messages";
                    break;
                case 52:
                    returnValue = "vnd.android.cursor.item/im-messages";
                    break;
                case 60:
                case 62:
                    returnValue = "vnd.android.cursor.dir/im-avatars";
                    break;
                case 61:
                    returnValue = "vnd.android.cursor.item/im-avatars";
                    break;
                case 70:
                    returnValue = "vnd.android.cursor.dir/im-chats";
                    break;
                case 72:
                case 73:
                    returnValue = "vnd.android.cursor.item/im-chats";
                    break;
                case 100:
                    returnValue = "vnd.android.cursor.dir/im-invitations";
                    break;
                case 101:
                    returnValue = "vnd.android.cursor.item/im-invitations";
                    break;
                case 1031:
                case 1060:
                case 1062:
                case 1090:
                    returnValue = "vnd.android.cursor.dir/vnd.seven.email";
                    break;
                case 1032:
                case 1061:
                case 1063:
                    returnValue = "vnd.android.cursor.item/vnd.seven.email";
                    break;
                case 1230:
                    returnValue = "vnd.android.cursor.item/vnd.seven.easkeymap";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return returnValue;
    }

    /**
     * Inserts one row and, only when a URI comes back, notifies the request URI and its count URI
     * without the sync flag. The collection URI for the table is notified separately inside
     * insertByMatch.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri result = null;

        SQLiteDatabase db = database.getWritableDatabase();

        // During applyBatch the batch already holds a transaction, so the row is written inside it
        // instead of in a new one.
        if (!isBatchMode()) {
            db.beginTransaction();
            try {
                result = insertRecord(uri, values, db);
                // Marked successful only when insertRecord returns without throwing; otherwise
                // endTransaction in the finally block rolls the insert back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            result = insertRecord(uri, values, db);
        }

        if (result != null) {
            notifyUri(uri, false);
            notifyCountChange(uri);
        }

        return result;

    }

    /**
     * Builds a count URI by prefixing the path, keeping scheme and authority: a path of
     * /messages/3 becomes count/messages/3. Observers of the count URI learn that a row total may
     * have changed.
     */
    private void notifyCountChange(Uri uri) {

        if (uri != null) {
            Uri countUri = uri.buildUpon().path("count" + uri.getPath()).build();
            notifyUri(countUri, false);
        }
    }

    /**
     * Copies the values so defaults can be added without touching the caller's object, then either
     * hands the original values to a handler or writes the copy. Returns null when nothing was
     * inserted.
     */
    private Uri insertRecord(Uri uri, ContentValues values, SQLiteDatabase db) {

        Uri result;

        ContentValues candidate;
        if (values == null) {
            candidate = new ContentValues();
        } else {
            candidate = new ContentValues(values);
        }

        // Handlers get onStop before a write, the same as in deleteInternal and updateInternal.
        DataProvider dataProvider = uriRouter.createHandler(uri);
        if (dataProvider != null) {
            dataProvider.onStop();
            result = dataProvider.insert(db, uri, values);
        } else {
            switch (uriMatcher.match(uri)) {
                case 1031:
                case 1060:
                case 1062: {

                    // One timestamp serves both columns, so a new row has created equal to
                    // modified unless the caller set either.
                    Long now = Long.valueOf(System.currentTimeMillis());

                    // Make sure that the fields are all set
                    if (candidate.containsKey("created") == false) {
                        candidate.put("created", now);
                    }

                    if (candidate.containsKey("modified") == false) {
                        candidate.put("modified", now);
                    }

                    // SQLiteDatabase.insert returns -1 on failure, which gives a null result and
                    // no notifications; a new row id of 12 yields the request URI with /12
                    // appended.
                    long id = db.insert(getTableName(uri), "body", candidate);
                    result = (id > 0) ? ContentUris.withAppendedId(uri, id) : null;
                    break;
                }

                default:
                    // All IM codes go through insertByMatch with the prepared copy.
                    result = insertByMatch(uri, candidate);
                    break;
            }
        }

        return result;
    }

    /**
     * Writes one row into the IM table chosen by the match code and builds the result URI from
     * that table's contract URI plus the new id. After a successful write at most one collection
     * URI is notified with the sync flag; cases that set no flag pass null, which notifies
     * nothing. An unmatched code throws UnsupportedOperationException.
     */
    private Uri insertByMatch(Uri uri, ContentValues candidate) {
        Uri result = null;

        boolean notifyContacts = false;
        boolean notifyContactList = false;
        boolean notifyMessages = false;
        
        SQLiteDatabase db = database.getWritableDatabase();
        long id = -1;
        
        int matched = uriMatcher.match(uri);
        Log.v("Z7ContentProvider", "insert to " + uri + ", match " + matched);
        switch (matched) {
            case 18:
            case 20:
                // The second argument is the column SQLite fills with NULL when the values are
                // empty, so an empty insert still forms valid SQL.
                id = db.insert("contacts", "username", candidate);
                if (id > 0) {
                    result = Uri.parse(Contacts.contactsUri + "/" + id);
                }

                notifyContacts = true;

                break;
            case 22:
                // a specific account was listed for the url: segment 2 of contacts/account/#, as in
                // query and update
                if (candidate.containsKey("account")) {
                    // The account comes only from path segment 2; a caller that also supplies one
                    // is rejected instead of silently overridden.
                    throw new UnsupportedOperationException("Cannot override the value for account");
                }
                candidate.put("account", uri.getPathSegments().get(2));
                // try and insert the record
                id = db.insert("contacts", "username", candidate);
                if (id > 0) {
                    result = Uri.parse(Contacts.contactsUri + "/" + id);
                }

                notifyContacts = true;

                break;
            case 32:
                id = db.insert("contactList", "name", candidate);
                if (id > 0) {
                    result = Uri.parse(ContactLists.contactListsUri + "/" + id);
                }

                notifyContactList = true;

                break;
            case 33:
                // a specific account was listed for the url: segment 2 of contactLists/account/#,
                // as in query and delete
                if (candidate.containsKey("account")) {
                    throw new UnsupportedOperationException("Cannot override the value for account");
                }
                candidate.put("account", uri.getPathSegments().get(2));
                // try and insert the record
                id = db.insert("contactList", "name", candidate);
                if (id > 0) {
                    result = Uri.parse(ContactLists.contactListsUri + "/" + id);
                }

                notifyContactList = true;
                break;
            case 35:
                id = db.insert("blockedList", "username", candidate);
                if (id > 0) {
                    result = Uri.parse(BlockedList.blockedListUri + "/" + id);
                }

                break;
            case 36:
                // a specific account was listed for the url
                putPathSegments(candidate, uri, "account");
                // try and insert the record
                id = db.insert("blockedList", "username", candidate);
                if (id > 0) {
                    result = Uri.parse(BlockedList.blockedListUri + "/" + id);
                }

                break;
            case 50:
                id = db.insert("messages", "contact", candidate);
                if (id > 0) {
                    result = Uri.parse(Messages.messagesUri + "/" + id);
                }

                break;
            case 51:
                // get the specific account and the contact
                putPathSegments(candidate, uri, "account", "contact");
                // try and insert the record
                id = db.insert("messages", "contact", candidate);
                if (id > 0) {
                    result = Uri.parse(Messages.messagesUri + "/" + id);
                }
                notifyMessages = true;

                break;
            case 60:
                // try and insert the record
                id =
                        db.replace("avatars", "contact", candidate);
                if (id > 0) {
                    result = Uri.parse(Avatars.avatarsUri + "/" + id);
                }
                break;
            case 62:
                // a specific account was listed for the url
                putPathSegments(candidate, uri, "account_id");
                // try and insert the record
                id =
                        db.replace("avatars", "contact", candidate);
                if (id > 0) {
                    result = Uri.parse(Avatars.avatarsUri + "/" + id);
                }
                break;
            case 70:
                // disallow a contact shortcut being set from the client
                candidate.put("shortcut", -1);
                // try and insert the record
                id =
                        db.replace("chats", "contact_id", candidate);
                if (id > 0) {
                    result = Uri.parse(Chats.chatsUri + "/" + id);
                }

                notifyContacts = true;                

                break;
            case 72:
                // the contact id is taken from the url
                putPathSegments(candidate, uri, "contact_id");
                // disallow a contact shortcut being set from the client
                candidate.put("shortcut", -1);
                // try and insert the record
                id =
                        db.replace("chats", "contact_id", candidate);
                if (id > 0) {
                    result = Uri.parse(Chats.chatsUri + "/" + id);
                }

                notifyContacts = true;

                break;
            case 100:
                // try and insert the record
                id =
                        db.insert("invitations", null, candidate);
                if (id > 0) {
                    result = Uri.parse(Invitations.invitationsUri + "/" + id);
                }
                break;

            case 40:
                // presence is inserted or replaced
                id = db.replace("presence", null, candidate);
                if (id > 0) {
                    result = Uri.parse(Presence.presenceUri + "/" + id);
                }
                notifyContacts = true;
                break;

            case 1230:

                // The result URI is the request URI plus the id, not a contract URI, and no
                // collection URI is notified for this table.
                id = db.insert(getTableName(uri), "server_key", candidate);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }

                break;

            default: {
                throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
            }
        }

        // Flags are checked in order and the last one set wins; each case sets at most one, so
        // exactly one or no collection URI is notified.
        if (result != null) {
            Uri notifyUri = null;
            if (notifyContacts) {
                notifyUri = Contacts.contactsUri;
            }

            if (notifyContactList) {
                notifyUri = ContactLists.contactListsUri;
            }

            if (notifyMessages) {
                notifyUri = Messages.messagesUri;
            }

            // notifyChanged passes the sync flag, unlike the request-URI notification made by
            // insert.
            notifyChanged(notifyUri);
        }

        return result;
    }

    /**
     * Copies path segments into the values: key i gets segment i + 1, URL-decoded. The path needs
     * more segments than keys, since segment 0 is skipped; keys account and contact on the path
     * messages/7/alice give account "7" and contact "alice".
     */
    private void putPathSegments(ContentValues candidate, Uri uri, String... values) {
        if (uri.getPathSegments().size() <= values.length) {
            throw new IllegalArgumentException("Not enough values in url");
        }

        for (int iLoop = 0; iLoop < values.length; ++iLoop) {
            String key = values[iLoop];
            // A caller-supplied value for any mapped key aborts the insert; keys placed before the
            // clash stay only in the private copy.
            if (candidate.containsKey(key)) {
                throw new UnsupportedOperationException("Cannot override the value for " + key);
            }
            String value = uri.getPathSegments().get(iLoop + 1);
            candidate.put(key, decodeUrlSegment(value));
        }
    }

    /**
     * Deletes inside a transaction unless a batch owns one, then notifies the request URI and its
     * count URI only when at least one row went away. Being final, subclasses cannot bypass the
     * transaction and notification handling.
     */
    @Override
    final public int delete(Uri uri, String selection, String[] selectionArgs) {

        int result = 0;

        if (!isBatchMode()) {
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                result = deleteInternal(uri, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            result = deleteInternal(uri, selection, selectionArgs);
        }

        if (result > 0) {
            notifyUri(uri, false);
            notifyCountChange(uri);
        }

        return result;
    }

    /**
     * Resolves the table, id column and id value for the match code, ANDs them onto the caller's
     * selection and deletes. Codes without a case go to deleteById, whose own notification
     * replaces the collection notification sent here. Returns the number of rows removed.
     */
    private int deleteInternal(Uri uri, String selection, String[] selectionArgs) {

        int result = 0;

        SQLiteDatabase db = database.getWritableDatabase();

        DataProvider dataProvider = uriRouter.createHandler(uri);
        if (dataProvider != null) {
            dataProvider.onStop();
            result = dataProvider.delete(db, uri, selection, selectionArgs);
        } else {
            StringBuilder where = new StringBuilder();

            if (selection != null) {
                where.append(selection);
            }

            String table;
            String idField = null;
            String idValue = null;
            boolean notifyContactList = false;
            boolean notifyMessages = false;
            boolean notifyQuickSwitch = false;
            boolean missing = false;

            int matched = uriMatcher.match(uri);

            switch (matched) {
                case 18:
                case 20:
                    // This flag only causes a warning to be logged after contacts are deleted.
                    missing = true;

                    table = "contacts";
                    break;
                case 22:
                    appendCondition(where, "account", "=", uri.getPathSegments().get(2));
                    missing = true;

                    table = "contacts";
                    break;
                case 27:
                    missing = true;

                    table = "contacts";
                    // Segment 1 is the contact row id, matched against _id at the end of the
                    // method.
                    idValue = uri.getPathSegments().get(1);
                    try {
                        Long.parseLong(idValue);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case 33:
                    // Account filter from segment 2, then fall through so both list codes share
                    // the table and the list notification.
                    appendCondition(where, "account", "=", uri.getPathSegments().get(2));
                case 32:
                    notifyContactList = true;

                    table = "contactList";
                    break;
                case 34:
                    table = "contactList";
                    idValue = uri.getPathSegments().get(1);
                    break;

                case 35:
                    table = "blockedList";
                    break;
                case 36:
                    table = "blockedList";
                    appendCondition(where, "account",
                            "=", uri.getPathSegments().get(1));
                    break;
                case 40:
                    table = "presence";
                    break;

                case 42:
                {
                
                    // All presence rows of the account given in the last path segment.
                    String accountId = uri.getLastPathSegment();
                    appendCondition(where, "account_id", "=", accountId);
                    
                    
                    Log.d("Z7ContentProvider", "deleteInternal (MATCH_PRESENCE_BY_ACCOUNT): sel => " + where.toString());
                    table = "presence";
                    
                    break;
                }
                case 50: {
                    table = "messages";
                    break;
                }
                case 51: {
                    notifyMessages = true;

                    table = "messages";
                    appendCondition(where, "account", "=", uri.getPathSegments().get(1));
                    // The contact segment is URL-decoded to match how it was stored by insert.
                    String contact = decodeUrlSegment(uri.getPathSegments().get(2));
                    appendCondition(where, "contact", "=", contact);

                    break;

                }
                case 52: {
                    notifyMessages = true;
                    table = "messages";
                    idValue = uri.getPathSegments().get(1);
                }
                    break;
                case 60:
                    table = "avatars";
                    break;
                case 61:
                    table = "avatars";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 62:
                    table = "avatars";
                    // For avatars by account the id value is compared with account_id instead of
                    // _id.
                    idField = "account_id";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 70:
                    table = "chats";
                    notifyQuickSwitch = true;
                    break;
                // Deletes the chats of every contact that belongs to the account in the last
                // segment through a subquery; for a segment "3" the text is contact_id in (select
                // _id from contacts where account='3').
                case 71:
                    // chats of all contacts of the account
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("contact_id");
                    where.append(" in (select ");
                    where.append("_id");
                    where.append(" from ");
                    where.append("contacts");
                    where.append(" where ");
                    where.append("account");
                    where.append("=");
                    DatabaseUtils.appendEscapedSQLString(where, uri.getLastPathSegment());
                    where.append(")");

                    Log.d("Z7ContentProvider",
                            "deleteInternal (MATCH_CHATS_BY_ACCOUNT): sel => " + where.toString());

                    table = "chats";
                    break;

                case 72:
                    table = "chats";
                    idField = "contact_id";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 100:
                    table = "invitations";
                    break;
                case 101:
                    table = "invitations";
                    idValue = uri.getPathSegments().get(1);
                    break;


                case 1230: {

                    table = "easkeymap";
                    break;

                } default: {
                     // Codes without a case here go to deleteById and return at once, so the
                     // collection notification below is skipped; delete still notifies the request
                     // URI.
                     result = deleteById(uri, selection, selectionArgs);
                     return result;
                }
            }

            // _id is the default id column; only codes 62 and 72 set another.
            if (idField == null)
                idField = "_id";

            if (idValue != null) {
                // The id condition is ANDed last, after the caller's selection and any account or
                // contact filter.
                appendCondition(where, idField, "=", idValue);
            }

            Log.d("Z7ContentProvider", "delete from " + table + " WHERE " + " " + where);
            // Caller arguments bind to ? placeholders in the caller's selection; the added
            // conditions are inline literals, so they do not shift argument positions.
            result = db.delete(table, where.toString(), selectionArgs);

            if (missing && result > 0) {
                Log.w("Z7ContentProvider",
                        "missing, though if this is only in memory, can live without for now.");
            }

            if (result > 0) {
                final Uri notifyUri;
                // Chat, presence and contact deletes notify the contacts collection, since contact
                // queries join those tables; otherwise messages, then contact lists, else nothing.
                if (matched == 70
                        || matched == 72
                        || matched == 40
                        || matched == 41
                        || matched == 20) {

                    notifyUri = Contacts.contactsUri;
                } else if (notifyMessages) {
                    notifyUri = Messages.messagesUri;
                } else if (notifyContactList) {
                    notifyUri = ContactLists.contactListsUri;
                } else {
                    notifyUri = null;
                }

                // Chat deletes set this flag, but it only writes a warning to the log.
                if (notifyQuickSwitch) {
                    Log.w("Z7ContentProvider", "quick switch not implemented.");
                }

                notifyChanged(notifyUri);
            }
        }

        return result;
    }

    /**
     * Deletes one row of an email table by the _id in segment 1, ANDed with the caller's selection
     * in parentheses; a path of settings/4 with selection account_id=? gives _id='4' AND
     * (account_id=?). Collection codes 1031, 1060 and 1062 delete nothing and return 0.
     * getTableName throws for codes it does not know, before any row is touched.
     */
    public int deleteById(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = database.getWritableDatabase();

        String table = getTableName(uri);
        String tableId = "_id";

        int rowCount = 0;

        int matched = uriMatcher.match(uri);

        switch (matched) {

        case 1031:
        case 1060:
        case 1062:
            // nothing is deleted for the collection URIs
            break;

        default:
            // the id is taken from the URI, a selection narrows it further
            String idValue = uri.getPathSegments().get(1);
            String where =
                    tableId + "=" + DatabaseUtils.sqlEscapeString(idValue)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            rowCount = db.delete(table, where, selectionArgs);
            break;
        }

        // Notify if records were actually removed
        if (rowCount != 0) {
            Log.v("Z7ContentProvider", "notify " + uri + " of removed records:" + rowCount);
            // Notifies the resolver directly, not through notifyUri, so it is not queued during a
            // batch.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowCount;
    }
    
    /**
     * Updates inside a transaction unless a batch owns one and notifies the request URI when rows
     * changed; no count URI is sent, because an update does not change the row total.
     */
    @Override
    final public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int result = 0;

        if (!isBatchMode()) {

            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();

            try {
                result = updateInternal(uri, values, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();

            }

        } else {
            result = updateInternal(uri, values, selection, selectionArgs);
        }

        if (result > 0) {
            notifyUri(uri, false);
        }

        return result;
    }

    /**
     * Updates an email table: collection codes and the key map apply the caller's selection as
     * given, and other codes target the _id in segment 1, with the selection ANDed in parentheses.
     * The URI is notified straight through the resolver even when no row changed.
     */
    public int updateRecords(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        SQLiteDatabase db = database.getWritableDatabase();

        String table = getTableName(uri);
        String tableId = "_id";
        String idValue;
        int rowCount = 0;

        int matched = uriMatcher.match(uri);

        switch (matched) {

            case 1031:
            case 1060:
            case 1062:
            case 1230:

                // in these cases, just do normal parametrized update
                rowCount = db.update(table, values, selection, selectionArgs);
                break;

            default:
                // the id is taken from the URI, a selection narrows it further
                idValue = uri.getPathSegments().get(1);
                String where =
                        tableId + "=" + DatabaseUtils.sqlEscapeString(idValue)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                rowCount = db.update(table, values, where, selectionArgs);
                break;
        }

        Log.v("Z7ContentProvider", "Notifying update with URI:" + uri);
        getContext().getContentResolver().notifyChange(uri, null);

        return rowCount;
    }


    /**
     * IM counterpart of deleteInternal for updates: chooses table, id column and id value by code,
     * ANDs them onto the caller's selection, updates, then notifies one collection URI with the
     * sync flag. Codes with no case go to updateRecords and return directly.
     */
    private int updateInternal(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {

        int result = 0;

        SQLiteDatabase db = database.getWritableDatabase();

        DataProvider dataProvider = uriRouter.createHandler(uri);

        if (dataProvider != null) {
            dataProvider.onStop();
            result = dataProvider.update(db, uri, values, selection, selectionArgs);
        } else {

            StringBuilder where = new StringBuilder();

            if (selection != null) {
                where.append(selection);
            }

            String idField = null;
            String idValue = null;
            String table;
            boolean notifyContactList = false;
            boolean notifyMessages = false;

            int matched = uriMatcher.match(uri);

            switch (matched) {
                case 18:
                case 20:
                    table = "contacts";
                    break;
                case 22:
                    table = "contacts";
                    // For contacts by account the id value is the account from segment 2, so every
                    // contact of that account is updated.
                    idField = "account";
                    idValue = uri.getPathSegments().get(2);
                    break;
                case 27:
                    table = "contacts";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 34:
                    notifyContactList = true;

                    table = "contactList";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 40:
                    table = "presence";
                    break;
                case 50: {
                    table = "messages";
                    break;
                }
                case 51: {
                    table = "messages";
                    // Account and contact are read from segments 1 and 2, as in query and delete
                    // for the same match.
                    appendCondition(where, "account", "=", uri.getPathSegments().get(1));
                    String contact;
                    contact = decodeUrlSegment(uri.getPathSegments().get(2));
                    appendCondition(where, "contact", "=", contact);

                    notifyMessages = true;

                    break;

                } case 52: {
                    notifyMessages = true;

                    table = "messages";
                    idValue = uri.getPathSegments().get(1);
                    break;

                } case 60:
                    table = "avatars";
                    break;
                case 61:
                    table = "avatars";
                    idValue = uri.getPathSegments().get(1);
                    break;
                case 62:
                    table = "avatars";
                    // Avatars by account compare account_id with segment 2 here.
                    idField = "account_id";
                    idValue = uri.getPathSegments().get(2);
                    break;
                case 70:
                    table = "chats";
                    break;
                case 72:
                    table = "chats";

                    idField = "contact_id";
                    // The chat is found by its contact id from segment 1, not by its own row id.
                    idValue = uri.getPathSegments().get(1);

                    break;
                case 101:
                    table = "invitations";
                    idValue = uri.getPathSegments().get(1);
                    break;


                case 1230:

                    table = "easkeymap";
                    break;
                    
                default: {
                     // The email tables are updated through updateRecords, which sends its own
                     // notification.
                     result = updateRecords(uri, values, selection, selectionArgs);
                     return result;
                }
            }

            // The default id column is set only after the switch, so the cases that chose account,
            // account_id or contact_id keep theirs.
            if (idField == null)
                idField = "_id";

            if (idValue != null) {
                appendCondition(where, idField, "=", idValue);
            }

            Log.d("Z7ContentProvider", "update " + uri + " WHERE " + where);
            result = db.update(table, values, where.toString(), selectionArgs);

            if (result > 0) {
                final Uri notifyUri;
                // Same notification choice as in deleteInternal: chat, presence and contact
                // updates notify the contacts collection.
                if (matched == 70
                        || matched == 72
                        || matched == 40
                        || matched == 41
                        || matched == 20) {
                    notifyUri = Contacts.contactsUri;
                } else if (notifyMessages) {
                    Log.d("Z7ContentProvider", "notify change for " + Messages.messagesUri);
                    notifyUri = Messages.messagesUri;
                } else if (notifyContactList) {
                    notifyUri = ContactLists.contactListsUri;
                } else {
                    notifyUri = null;
                }

                notifyChanged(notifyUri);
            }

        }

        return result;
    }

    /**
     * Runs every operation in one transaction. apply calls back into insert, update and delete,
     * which see batch mode, skip their own transactions and queue notifications instead of sending
     * them. Queued URIs are sent once, after the transaction is marked successful; if any
     * operation throws, the finally block clears the flag and the queue and endTransaction rolls
     * everything back, so nothing is notified.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        ContentProviderResult[] results;

        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // Set the mode to batch so that the notifications are queued
            // instead of being sent for each record
            batchMode.set(true);

            int size = operations.size();
            results = new ContentProviderResult[size];

            for (int i = 0; i < size; i++) {
                ContentProviderOperation contentProviderOperation = operations.get(i);
                // Never before the first operation; when another thread is waiting for the
                // database, the work so far is committed and the transaction restarts after the
                // given delay.
                if (i > 0 && contentProviderOperation.isYieldAllowed()) {
                    // give other writers a chance to transact before
                    // continuing
                    db.yieldIfContendedSafely(500);
                }

                // The results array is passed along so a later operation can use back-references
                // to the ids or counts of earlier ones.
                results[i] = contentProviderOperation.apply(this, results, i);
            }
            db.setTransactionSuccessful();

            // A null list means no write in the batch produced a notification.
            ArrayList<Uri> uris = pendingUris.get();
            if (uris != null) {

                ContentResolver cr = getContext().getContentResolver();
                for (Uri uri : uris) {
                    Log.d("Z7ContentProvider", "notify change to:" + uri);
                    cr.notifyChange(uri, null);
                }
            }

            pendingUris.set(null);

        } finally {
            // Reset in finally so a later call on this pooled thread is not treated as batched and
            // does not find stale URIs.
            batchMode.set(false);
            pendingUris.set(null);
            db.endTransaction();
        }

        return results;
    }

    /**
     * The null check comes first because the ThreadLocal starts empty and unboxing a null Boolean
     * would throw.
     */
    private boolean isBatchMode() {
        return batchMode.get() != null && batchMode.get();
    }

    /**
     * Creates the thread's list on first use and keeps each URI once: three inserts to the same
     * collection in one batch yield one notification.
     */
    private void addPendingNotify(Uri uri) {
        if (uri != null) {
            ArrayList<Uri> pendings = pendingUris.get();
            if (pendings == null) {
                pendings = new ArrayList<Uri>();
                pendingUris.set(pendings);
            }

            if (!pendings.contains(uri)) {
                Log.d("Z7ContentProvider", "add notifyChange uri:" + uri);
                pendings.add(uri);
            }
        }
    }

    /**
     * Collection-level notifications from the IM insert, update and delete paths carry the sync
     * flag.
     */
    private void notifyChanged(Uri uri) {
        notifyUri(uri, true);
    }

    /**
     * A null URI is ignored. In batch mode the URI is queued and the flag is dropped, because
     * applyBatch sends queued URIs with the two-argument notifyChange.
     */
    private void notifyUri(Uri uri, boolean forSync) {
        if (uri != null) {
            if (isBatchMode()) {
                addPendingNotify(uri);
            } else {
                getContext().getContentResolver().notifyChange(uri, null, forSync);
            }
        }

    }

    /**
     * Table names for the codes that the email paths and deleteById and updateRecords use; any
     * other code throws IllegalArgumentException, so those methods fail before writing.
     */
    private String getTableName(Uri uri) {
        int match = uriMatcher.match(uri);

        String table;

        switch (match) {
            case 18:
            case 27:
                table = "contacts";
                break;

            case 1031:
            case 1032:
                table = "search";
                break;

            case 1060:
            case 1061:
                table = "settings";
                break;

            case 1062:
            case 1063:
                table = "pending";
                break;

            case 1230:
                table = "easkeymap";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return table;
    }

    /**
     * URLDecoder turns plus signs into spaces, and the replace turns every space back into a plus:
     * "a+b" and "a%20b" both decode to "a+b". An unsupported charset falls back to the raw
     * segment.
     */
    private static String decodeUrlSegment(String encoded) {
        String result;
        try {
            result = URLDecoder.decode(encoded, "UTF-8").replace(' ', '+');
        } catch (UnsupportedEncodingException e) {
            result = encoded;
        }
        return result;
    }

    /**
     * ANDs field, operator and an escaped value onto the WHERE text; a string value is
     * single-quoted, so "9" for contacts._id gives contacts._id='9'.
     */
    private static void appendCondition(StringBuilder where, String field, String comparison,
            Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(field).append(comparison);
        if (value != null) {
            DatabaseUtils.appendValueToSql(where, value);
        }
    }

    /**
     * Adds a raw clause with no escaping, which is why callers pass only constant text.
     */
    private static void appendWhereClause(StringBuilder where, String clause) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(clause);
    }

    /**
     * Only URIs whose first path segment is "resources" are opened; openFileHelper queries this
     * provider for the _data column of the URI and opens that file in the given mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // only the resources URIs can be opened
        String typeUri = uri.getPathSegments().get(0);
        if (!"resources".equals(typeUri)) {
            throw new UnsupportedOperationException("not supported for that URI");
        }

        // Open the file descriptor for the uri
        return openFileHelper(uri, mode);
    }
}
