package com.pelvitec.Z7.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.util.SelectionBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base {@link DataProvider} that runs the database operations against the table (or join)
 * supplied by its subclass.
 */
abstract class BaseProvider implements DataProvider {

    protected Context context;
    protected ClientConfigManager session;
    private int cachedClientId = -1;

    private static HashMap statementCache = new HashMap();
    private static SQLiteDatabase statementCacheDb;

    protected BaseProvider(ClientConfigManager session, Context context) {
        this.context = context;
        this.session = session;
    }

    public long count(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        final SelectionBuilder builder = buildSelection(uri, selection, selectionArgs);
        final String query = "SELECT count() FROM " + getTables() + " WHERE "
                + builder.buildSelection();
        synchronized (statementCache) {
            if (statementCacheDb != db) {
                statementCache.clear();
                statementCacheDb = db;
            }
            SQLiteStatement statement = (SQLiteStatement)statementCache.get(query);
            if (statement == null) {
                statement = db.compileStatement(query);
                statementCache.put(query, statement);
            }

            statement.clearBindings();
            String[] args = builder.buildSelectionArgs();
            for (int i = 0; i < args.length; i++) {
                statement.bindString(i + 1, args[i]);
            }

            return statement.simpleQueryForLong();
        }
    }

    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final SelectionBuilder builder = buildSelection(uri, selection, selectionArgs);
        final SQLiteQueryBuilder sqlBuilder = buildQueryBuilder();
        SQLiteDatabase.CursorFactory factory = getCursorFactory(getClientId(uri));
        sqlBuilder.setCursorFactory(factory);
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = getSortOrder();
        }
        final Cursor cursor =
                DbOpHelper.queryWithLogging(getContext(), sqlBuilder, db, uri, projection,
                        qualifyProjection(builder.buildSelection()),
                        builder.buildSelectionArgs(), qualifyProjection(sortOrder));
        return cursor;
    }

    protected int getClientId(Uri uri) {
        int clientId;
        if (cachedClientId != -1) {
            clientId = cachedClientId;
        } else {
            if (session.isSelfCall()) {
                String clientIdStr = uri.getQueryParameter("client_id");
                if (!TextUtils.isEmpty(clientIdStr)) {
                    cachedClientId = Integer.parseInt(clientIdStr);
                } else {
                    cachedClientId = 0;
                }
            } else {
                cachedClientId = session.getCallingClientId();
            }
            clientId = cachedClientId;
        }
        return clientId;
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        stampCreated(uri, values);
        final long id = db.insert(getTableName(), "_id", values);
        return (id != -1 ? ContentUris.withAppendedId(uri, id) : null);
    }

    public int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        stampModified(uri, values);
        final SelectionBuilder builder = buildSelection(uri, selection, selectionArgs);
        return db.update(getTableName(), values, builder.buildSelection(),
                builder.buildSelectionArgs());
    }

    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        final SelectionBuilder builder = buildSelection(uri, selection, selectionArgs);
        return db.delete(getTableName(), builder.buildSelection(), builder.buildSelectionArgs());
    }

    private SQLiteQueryBuilder buildQueryBuilder() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTables());
        builder.setProjectionMap(getProjectionMap());
        String base = getBaseSelection();
        if (!TextUtils.isEmpty(base)) {
            builder.appendWhere(base);
        }
        return builder;
    }

    protected String getBaseSelection() {
        return null;
    }

    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        return null;
    }

    protected ContentValues stampModified(Uri uri, ContentValues values) {
        DbOpHelper.setModified(values, System.currentTimeMillis());
        return values;
    }

    protected ContentValues stampCreated(Uri uri, ContentValues values) {
        DbOpHelper.setTimestamps(values, System.currentTimeMillis());
        return values;
    }

    /**
     * Get the {@link SelectionBuilder} to apply to the query.  Combines the id from the uri,
     * if any, with the user-supplied selection and selection args.
     *
     * @param uri The URI to operate against
     * @param selection The user-supplied selection clause (i.e. "a = ?")
     * @param selectionArgs The user-supplied selection arguments
     * @return A {@link SelectionBuilder} to execute the query with
     */
    protected SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        try {
            long uriId = ContentUris.parseId(uri);
            if (uriId != -1) {
                builder.addSelectionWithArg("_id=?", Long.toString(uriId));
            }
        } catch (NumberFormatException nfe) {
            // Ignore any errors - these ids are only valid for specific data providers
        }
        if (!TextUtils.isEmpty(selection)) {
            builder.addSelectionWithArgs(selection, selectionArgs);
        }
        return builder;
    }

    /**
     * Get the raw projection map to use when querying this table
     */
    protected Map getProjectionMap() {
        return null;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Qualifies the column names in the given clause with the table names taken from the
     * projection map.
     *
     * @param projection The clause to qualify
     * @return The clause with qualified column names
     */
    protected final String qualifyProjection(String projection) {
        Map projectionMap = getProjectionMap();
        if (projectionMap != null) {
            for (Iterator keys = projectionMap.keySet().iterator(); keys.hasNext();) {
                String key = (String)keys.next();
                String value = (String)projectionMap.get(key);
                if (value.indexOf('.') > 0) {
                    String tableName = value.substring(0, value.indexOf('.'));
                    projection = DbOpHelper.qualifyColumn(projection, key, tableName);
                }
            }
        }
        return projection;
    }

    /**
     * Get the default table name to insert into, update and delete from.
     */
    protected abstract String getTableName();

    /**
     * Get the SQL statement to use for the table.
     *
     * @return expression to select the appropriate columns to fill the result set. Multiple
     * tables should be
     * joined via INNER JOIN in the SQL string.
     */
    protected abstract String getTables();

    /**
     * Get the default sort order for the table
     *
     * @return the default sort order for the table
     */
    protected abstract String getSortOrder();
}
