package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Use this pass-through handler to retrieve count information from query URIs. The first path segment of the URI is
 * stripped and the remaining URI is counted by the handler it maps to.
 */
public class CountHandler implements DataProvider {

    private UriDispatcher router;

    protected CountHandler(UriDispatcher router) {
        this.router = router;
    }
    
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Strip the leading path segment (the count marker).
        String pathStr = uri.getPath();
        pathStr = pathStr.substring(pathStr.indexOf('/', 1));

        Uri mappedUri = uri.buildUpon().path(pathStr).build();
        DataProvider handler = router.createHandler(mappedUri);

        long count = handler.count(db, mappedUri, selection, selectionArgs);

        MatrixCursor countCursor = new MatrixCursor(new String[] { "count" }, 1);
        countCursor.addRow(new Long[] { count });
        return countCursor;
    }

    @Override
    public long count(SQLiteDatabase unused, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(SQLiteDatabase unused, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(SQLiteDatabase unused, Uri uri, ContentValues cv) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(SQLiteDatabase unused, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
