/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which a device
 * has and Robolectric lacks: not the platform's provider, a plain one for runs and tests. It keeps
 * one SQLite table per path (calendars, events, reminders, attendees, extendedproperties) in
 * memory, each row with an _id. The tables hold the platform's columns that the app reads, with
 * the platform's defaults (an event is not deleted, not dirty, has no alarm, attendee data or
 * self attendee status, until a write says otherwise); any other column (numeric affinity, so
 * that ids compare with string arguments as in the platform's tables) is added the first time a
 * write or a query names it. As the platform provider does: an event belongs to its calendar's
 * account (_sync_account, _sync_account_type); for callers that are not the sync adapter (no
 * caller_is_syncadapter parameter) a write marks the event dirty (_sync_dirty=1), and a delete
 * of an event only marks it deleted (deleted=1) until the sync adapter deletes it.
 *
 * Start (tests): Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStandIn extends ContentProvider {

    private static final Pattern MISSING_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

    /** The platform's columns that the app reads, per table, with their defaults. */
    private static final String[][] COLUMNS = {
        {"calendars", "name, displayName, location, timezone, color, access_level, ownerAccount, sync_events DEFAULT 0,"
                + " selected DEFAULT 1, _sync_account, _sync_account_type, _sync_id, _sync_version, _sync_dirty DEFAULT 0"},
        {"events", "calendar_id, title, description, eventLocation, eventStatus, selfAttendeeStatus DEFAULT 0, allDay DEFAULT 0,"
                + " dtstart, dtend, duration, eventTimezone, rrule, rdate, exdate, hasAlarm DEFAULT 0, hasAttendeeData DEFAULT 0,"
                + " organizer, visibility DEFAULT 0, transparency DEFAULT 0, originalEvent, originalInstanceTime,"
                + " _sync_account, _sync_account_type, _sync_id, _sync_version, _sync_dirty DEFAULT 0, deleted DEFAULT 0"},
        {"reminders", "event_id, minutes, method"},
        {"attendees", "event_id, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType"},
        {"extendedproperties", "event_id, name, value"},
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String[] table : COLUMNS) {
            StringBuilder create = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : table[1].split(",")) {
                create.append(", ").append(column.trim().replace(" DEFAULT", " NUMERIC DEFAULT"));
                if (!column.contains("DEFAULT")) {
                    create.append(" NUMERIC");
                }
            }
            db.execSQL(create.append(')').toString());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        for (int tries = 0; ; tries++) {
            try {
                Cursor c = db.query(t.table, projection, t.where(selection), selectionArgs, null, null, sortOrder);
                c.getCount();
                return c;
            } catch (SQLiteException e) {
                addMissingColumn(t.table, e, tries);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t.isEvents() && !isSyncAdapter(uri)) {
            row.put("_sync_dirty", 1);
        }
        if (t.isEvents() && row.containsKey("calendar_id") && !row.containsKey("_sync_account")) {
            // the event belongs to its calendar's account
            Cursor c = db.query("calendars", new String[] {"_sync_account", "_sync_account_type"}, "_id=?",
                    new String[] {row.getAsString("calendar_id")}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    row.put("_sync_account", c.getString(0));
                    row.put("_sync_account_type", c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        for (String column : row.keySet()) {
            ensureColumn(t.table, column);
        }
        long id = db.insert(t.table, null, row);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(t.base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t.isEvents() && !isSyncAdapter(uri)) {
            row.put("_sync_dirty", 1);
        }
        for (String column : row.keySet()) {
            ensureColumn(t.table, column);
        }
        int count = write(t, row, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count;
        if (t.isEvents() && !isSyncAdapter(uri)) {
            ContentValues mark = new ContentValues();
            mark.put("deleted", 1);
            mark.put("_sync_dirty", 1);
            ensureColumn(t.table, "deleted");
            ensureColumn(t.table, "_sync_dirty");
            count = write(t, mark, selection, selectionArgs);
        } else {
            count = 0;
            for (int tries = 0; ; tries++) {
                try {
                    count = db.delete(t.table, t.where(selection), selectionArgs);
                    break;
                } catch (SQLiteException e) {
                    addMissingColumn(t.table, e, tries);
                }
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private int write(Target t, ContentValues row, String selection, String[] selectionArgs) {
        for (int tries = 0; ; tries++) {
            try {
                return db.update(t.table, row, t.where(selection), selectionArgs);
            } catch (SQLiteException e) {
                addMissingColumn(t.table, e, tries);
            }
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static boolean isSyncAdapter(Uri uri) {
        String flag = uri.getQueryParameter("caller_is_syncadapter");
        return flag != null && !"0".equals(flag) && !"false".equalsIgnoreCase(flag);
    }

    /** The table of the first path segment and, when a second one follows, the row's _id. */
    private Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "calendars" : segments.get(0);
        if ("deleted_events".equals(table)) {
            table = "events";
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Target t = new Target();
        t.table = table;
        t.base = uri.buildUpon().path(table).clearQuery().build();
        t.id = segments.size() > 1 ? segments.get(1) : null;
        if ("deleted_events".equals(segments.isEmpty() ? "" : segments.get(0))) {
            t.deletedOnly = true;
        }
        return t;
    }

    private void ensureColumn(String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) {
                    return;
                }
            }
        } finally {
            c.close();
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" NUMERIC");
    }

    private void addMissingColumn(String table, SQLiteException e, int tries) {
        Matcher m = MISSING_COLUMN.matcher(String.valueOf(e.getMessage()));
        if (tries > 20 || !m.find()) {
            throw e;
        }
        ensureColumn(table, m.group(1));
    }

    private static final class Target {
        String table;
        Uri base;
        String id;
        boolean deletedOnly;

        boolean isEvents() {
            return "events".equals(table);
        }

        String where(String selection) {
            StringBuilder where = new StringBuilder();
            if (selection != null && selection.length() > 0) {
                where.append('(').append(selection).append(')');
            }
            if (id != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("_id=").append(Long.parseLong(id));
            }
            if (deletedOnly) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("deleted=1");
            }
            return where.length() == 0 ? null : where.toString();
        }
    }
}
