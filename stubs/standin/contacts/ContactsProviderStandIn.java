/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which a device has
 * and Robolectric lacks: not the platform's provider, a plain one for runs and tests. It keeps the
 * three tables that the app's contacts sync writes and reads, in memory: raw_contacts (account,
 * dirty and deleted flags), data (raw_contact_id, mimetype, data1 to data15: names, phones, e-mail
 * addresses, group memberships) and groups; queries of data also see each row's contact_id, lookup
 * key, display_name and times_contacted (always 0, as on the platform since Android 10), as the
 * platform's data view does; the e-mail lookup finds the rows of an address, and the e-mail filter
 * (data/emails/filter/<text>) the e-mail rows whose address, or a word of whose contact's name,
 * begins with the text (none for no text). As the platform does: a raw contact inserted with the
 * account_name and account_type query parameters belongs to that account; a write without the
 * caller_is_syncadapter parameter marks the raw contact dirty, and such a delete of a raw contact
 * only marks it deleted until the sync adapter deletes it.
 *
 * Start (tests): Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(')').toString());
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, raw_contact_id AS lookup, 0 AS times_contacted, (SELECT name.data1 FROM data name"
                + " WHERE name.raw_contact_id=data.raw_contact_id AND name.mimetype='vnd.android.cursor.item/name')"
                + " AS display_name FROM data");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, system_id TEXT, title TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 4 && "emails".equals(path.get(1)) && "lookup".equals(path.get(2))) {
            // The e-mail lookup (Email.CONTENT_LOOKUP_URI/<address>): the contacts with that address.
            return db.query("data_view", projection, "mimetype='vnd.android.cursor.item/email_v2' AND data1=?",
                    new String[] {path.get(3)}, null, null, sortOrder);
        }
        if (path.size() >= 3 && "emails".equals(path.get(1)) && "filter".equals(path.get(2))) {
            // The e-mail filter (Email.CONTENT_FILTER_URI/<text>): addresses, or words of names, that begin with the text.
            String text = path.size() == 4 ? path.get(3) : "";
            return db.query("data_view", projection, "mimetype='vnd.android.cursor.item/email_v2' AND ?<>''"
                    + " AND (data1 LIKE ?||'%' OR display_name LIKE ?||'%' OR display_name LIKE '% '||?||'%')",
                    new String[] {text, text, text, text}, null, null, sortOrder);
        }
        String table = table(uri);
        return db.query("data".equals(table) ? "data_view" : table, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (!"data".equals(table) && uri.getQueryParameter("account_name") != null) {
            row.put("account_name", uri.getQueryParameter("account_name"));
            row.put("account_type", uri.getQueryParameter("account_type"));
        }
        if (!"data".equals(table) && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        long id = db.insert(table, null, row);
        if ("data".equals(table)) {
            touch(uri, "_id=" + row.getAsLong("raw_contact_id"));
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().path(table).build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (!"data".equals(table) && !isSyncAdapter(uri) && !row.containsKey("dirty")) {
            row.put("dirty", 1);
        }
        String where = where(uri, selection);
        if ("data".equals(table)) {
            touch(uri, "_id IN (SELECT raw_contact_id FROM data" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
        }
        int count = db.update(table, row, where, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        int count;
        if ("data".equals(table)) {
            touch(uri, "_id IN (SELECT raw_contact_id FROM data" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
            count = db.delete(table, where, selectionArgs);
        } else if (!isSyncAdapter(uri)) {
            ContentValues mark = new ContentValues();
            mark.put("deleted", 1);
            mark.put("dirty", 1);
            count = db.update(table, mark, where, selectionArgs);
        } else {
            if ("raw_contacts".equals(table)) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")",
                        selectionArgs);
            }
            count = db.delete(table, where, selectionArgs);
        }
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A change to a raw contact's data rows by another app marks the raw contact dirty. */
    private void touch(Uri uri, String rawContacts, String... args) {
        if (!isSyncAdapter(uri)) {
            db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE " + rawContacts, args == null ? new Object[0] : args);
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts/raw_contacts"), null);
    }

    private static boolean isSyncAdapter(Uri uri) {
        String flag = uri.getQueryParameter("caller_is_syncadapter");
        return flag != null && !"0".equals(flag) && !"false".equalsIgnoreCase(flag);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The selection, limited to the row whose _id the uri's second segment names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id=" + Long.parseLong(uri.getPathSegments().get(1));
        return selection == null || selection.length() == 0 ? id : "(" + selection + ") AND " + id;
    }
}
