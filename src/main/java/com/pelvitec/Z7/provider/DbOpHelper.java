/*
 * Static helpers shared by the data handlers. They offer a query wrapper that attaches change
 * notification to the result and turns failures into a logged null. They also fill defaults for
 * the created and modified timestamp columns, and rewrite a bare column name with its table prefix
 * so it stays unambiguous in joined queries.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

/**
 * Common class holding helper methods for data operation handlers.
 * 
 */
public class DbOpHelper {

    /**
     * Performs a query with logging enabled.
     */
    public static Cursor queryWithLogging(Context ctx, SQLiteQueryBuilder qb, SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String sql = qb.buildQuery(projection, selection, selectionArgs, null, null /* no groupby */, sortOrder, null /* no limit */);
        logQuery(sql, selectionArgs);

        Cursor ret = null;
        try {
            // Any exception from the query is caught below, so callers get null instead of an
            // exception and must check for it.
            ret = qb.query(db, projection, selection, selectionArgs, null, null/* no having */, sortOrder);
            if (ret != null) {
                // Registering the request URI lets the cursor be told of changes notified on that
                // URI through the content resolver.
                ret.setNotificationUri(ctx.getContentResolver(), uri);
            }
        } catch (Exception ex) {
            Log.e("DBOpHelper", "query:" + selection + " [" + Arrays.toString(selectionArgs) + "] " + Arrays.toString(projection), ex);
            if (ret != null) {
                ret.close();
                ret = null;
            }
        }
        return ret;
    }

    public static void logQuery(String sql, String[] selectionArgs) {
    }

    public static void setCreated(ContentValues initialValues, long now) {
        // A value the caller already supplied wins; only a missing column is filled, so repeated
        // calls never overwrite it.
        if (!initialValues.containsKey("created")) {
            initialValues.put("created", now);
        }
    }

    public static void setModified(ContentValues initialValues, long now) {
        if (!initialValues.containsKey("modified")) {
            initialValues.put("modified", now);
        }
    }

    public static void setTimestamps(ContentValues initialValues, long now) {
        setCreated(initialValues, now);
        setModified(initialValues, now);
    }

    /**
     * Qualifies bare occurrences of the column with the table name. Before API 8 only the table prefix is used as replacement.
     */
    static String qualifyColumn(String value, String column, String table) {
        if (value == null) {
            return null;
        }
        // The lookarounds reject a match preceded or followed by a dot or an identifier character,
        // so qualified or longer names stay intact. With column _id and table emails on API 8 or
        // later, "_id=? AND x._id=1" becomes "emails._id=? AND x._id=1".
        return value.replaceAll("(?<!\\.|[a-zA-Z0-9_])" + column + "(?!\\.|[a-zA-Z0-9_])", Build.VERSION.SDK_INT >= 8 ? table + "\\."
                + column : table + "\\.");
    }

}
