package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The device's address book (Android's contacts provider, which Robolectric lacks) for tests: one
 * SQLite table in memory per first path segment (data, raw_contacts, groups, contacts...), a
 * column added the first time a write or a query names it, a numeric second segment selecting
 * the row's _id. It starts empty; install() registers it under ContactsContract.AUTHORITY.
 */
public class AddressBook extends ContentProvider {

    private static final Pattern MISSING_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

    private SQLiteDatabase db;

    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = table(uri);
        for (int tries = 0; ; tries++) {
            try {
                Cursor c = db.query(table, projection, where(uri, selection), args, null, null, sort);
                c.getCount();
                return c;
            } catch (SQLiteException e) {
                addMissingColumn(table, e, tries);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        for (String column : values.keySet()) {
            ensureColumn(table, column);
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().path(table).clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        for (String column : values.keySet()) {
            ensureColumn(table, column);
        }
        for (int tries = 0; ; tries++) {
            try {
                return db.update(table, values, where(uri, selection), args);
            } catch (SQLiteException e) {
                addMissingColumn(table, e, tries);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        for (int tries = 0; ; tries++) {
            try {
                return db.delete(table, where(uri, selection), args);
            } catch (SQLiteException e) {
                addMissingColumn(table, e, tries);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "contacts" : segments.get(0);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return table;
    }

    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(1).matches("\\d+")) {
            return selection;
        }
        String row = "_id=" + segments.get(1);
        return selection == null || selection.isEmpty() ? row : "(" + selection + ") AND " + row;
    }

    private void ensureColumn(String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) {
                    return;
                }
            }
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" TEXT");
    }

    private void addMissingColumn(String table, SQLiteException e, int tries) {
        Matcher m = MISSING_COLUMN.matcher(String.valueOf(e.getMessage()));
        if (tries > 20 || !m.find()) {
            throw e;
        }
        ensureColumn(table, m.group(1));
    }
}
