package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Interface required for an encapsulated set of database operations. Allows insert / update /
 * delete / selects without having to switch on the URI codes and implement them individually.
 */
interface DataProvider {
    Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    long count(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    String getType(Uri uri);

    void onStart();

    void onStop();
}
