/*
 * Serves read-only search suggestions built from stored emails. onCreate registers the
 * suggestion-query and shortcut paths in a UriMatcher, and query routes each incoming URI by its
 * match code. A suggestion query takes its filter text from the first selection argument or,
 * failing that, the last path segment. querySuggestions then searches the subject and sender of
 * the emails table, newest first, and copies up to SEARCH_LIMIT rows into a MatrixCursor whose
 * columns buildRow fills by name. getType answers from the same matcher, and every write method
 * throws UnsupportedOperationException.
 */
package com.pelvitec.Z7.app.emailsearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;
import java.util.logging.Level;

public class EmailSearchProvider extends ContentProvider {
    // The columns we'll include in the Email search suggestions table
    static final String SUGGEST_COLUMN_TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;
    static final String SUGGEST_COLUMN_TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;
    static final String SUGGEST_COLUMN_ICON_1 = SearchManager.SUGGEST_COLUMN_ICON_1;
    static final String SUGGEST_COLUMN_INTENT_DATA_ID = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;


    /**
     * Column set used when the caller passes no projection, and for the empty cursor returned on
     * unmatched URIs; buildRow knows how to fill each of these five columns.
     */
    private static final String[] SUGGEST_PROJECTION = {
        BaseColumns._ID,
        SUGGEST_COLUMN_TEXT_1,
        SUGGEST_COLUMN_TEXT_2,
        SUGGEST_COLUMN_ICON_1,
        SUGGEST_COLUMN_INTENT_DATA_ID
    };


    /**
     * Built in onCreate; query and getType both dispatch on its codes, 100 for suggestion queries
     * and 200 for shortcuts.
     */
    private UriMatcher uriMatcher;
    private ResourceHelper resourceCache;



    @Override
    public boolean onCreate() {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "EmailSearchProvider", "onCreate start");
        resourceCache = new ResourceHelper(getContext().getResources());

        uriMatcher = new UriMatcher(0);
        // Each path is registered both bare and with one trailing segment, so the query text or
        // suggestion id can arrive in the URI itself, which is where query reads it back.
        uriMatcher.addURI("com.valrevio.Z7.provider.search", "search_suggest_query",
                100);
        uriMatcher.addURI("com.valrevio.Z7.provider.search", "search_suggest_query" + "/*",
                100);
        uriMatcher.addURI("com.valrevio.Z7.provider.search", "search_suggest_shortcut",
                200);
        uriMatcher.addURI("com.valrevio.Z7.provider.search", "search_suggest_shortcut" + "/*",
                200);
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "EmailSearchProvider", "onCreate end");
        // Returning true tells the platform the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "EmailSearchProvider", "query: " + uri + " selection: " + selection);
        }

        Cursor ret = null;
        switch (uriMatcher.match(uri)) {
            case 100:
                // A null array, an empty array or an empty first argument leaves the filter to the
                // path fallback below.
                String filter = (selectionArgs != null) && (selectionArgs.length > 0) ? selectionArgs[0] : null;
                if (TextUtils.isEmpty(filter)) {
                    // Fall back to the last path segment of the uri
                    List<String> segments = uri.getPathSegments();
                    // Only a path with a segment after the fixed one counts:
                    // ".../search_suggest_query/Jo" has segments ["search_suggest_query", "Jo"]
                    // and yields "jo". A bare path leaves the filter null or empty, which
                    // querySuggestions turns into a null result; lowercasing happens only in this
                    // fallback.
                    if (segments.size() > 1) {
                        filter = uri.getLastPathSegment().toLowerCase();
                    }
                }
                ret = querySuggestions(filter, projection);
                break;
            case 200:
                List<String> segment = uri.getPathSegments();
                // The shortcut id is the last segment only when one follows
                // "search_suggest_shortcut"; otherwise it is null.
                String suggestionId = segment.size() > 1 ? uri.getLastPathSegment() : null;
                ret = queryShortcuts(suggestionId, projection);
                break;
            default:
                // Unknown URIs get an empty cursor with the default columns rather than null.
                ret = new MatrixCursor(SUGGEST_PROJECTION);
                break;
        }
        return ret;
    }
    private static final int SEARCH_LIMIT = 50;
    /**
     * This method just queries the Emails table for our search
     * suggestions.  At the moment, we just give the user 50 hits max.
     */
    private Cursor querySuggestions(String query, String[] projection) {
        // Filters of two characters or fewer return no cursor at all, e.g. "ab" gives null while
        // "abc" runs the search.
        if (query == null || query.length() <= 2) {
            return null;
        }
        
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "EmailSearchProvider", "getSuggestions :" + query);
        
		// Both placeholders get the same "%query%" pattern, so a match anywhere in subject or
		// sender counts. The text is bound as an argument, but % or _ typed by the user still act
		// as LIKE wildcards.
		String[] selectionArgs = { "%" + query + "%", "%" + query + "%" };
        
        String selection = "subject LIKE ? OR _from LIKE ?";

        // Only the four columns buildRow reads are fetched, sorted by delivery_time descending so
        // the row cap below keeps the newest matches.
        Cursor cursor = getContext().getContentResolver().query(Emails.emailsUri, new String[] {"_id", "subject", "_from", "account_id"}, selection, selectionArgs, "delivery_time DESC");
        
        if (cursor != null) {
            MatrixCursor mc = null;
            try {
				mc = new MatrixCursor(projection != null ? projection: SUGGEST_PROJECTION);
                Object[] row;
				while(cursor.moveToNext()) {
                    // With 120 matching emails the loop adds rows 1 to 50 and breaks on the 51st,
                    // so the rest are never read.
                    if(mc.getCount() < SEARCH_LIMIT) {
                        row = buildRow(projection, cursor);
                        mc.addRow(row);
                    } else {
                        break;
                    }
                }
            } catch (Exception x) {
                if (Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "EmailSearchProvider", "Failed creating return cursor for suggestion", x);
            } finally {
                cursor.close();
            }
            return mc;
        }

        // Reached only when the content resolver returned no cursor.
        return null;
    }

    private Object[] buildRow(String[] projection, Cursor cursor) {
        // Must pick the same column list that sized the MatrixCursor, or addRow would receive a
        // row of the wrong length; columns not recognised here stay null.
        String[] theProjection = (projection != null) ? projection : SUGGEST_PROJECTION;
        Object[] row = new Object[theProjection.length];
        String col;
        for (int i = 0; i < theProjection.length; i++) {
            col = theProjection[i];
            if (BaseColumns._ID.equals(col)) {
				// _ID and SUGGEST_COLUMN_INTENT_DATA_ID both carry the email's _id, so a chosen
				// suggestion hands that id on as its intent data id.
				row[i] = cursor.getInt(cursor
						.getColumnIndexOrThrow("_id"));
			} else if (SUGGEST_COLUMN_TEXT_1.equals(col)) {
				row[i] = cursor.getString(cursor
						.getColumnIndexOrThrow("subject"));
			} else if (SUGGEST_COLUMN_TEXT_2.equals(col)) {
				row[i] = cursor.getString(cursor
						.getColumnIndexOrThrow("_from"));
			} else if (SUGGEST_COLUMN_ICON_1.equals(col)) {
				int accountId = cursor.getInt(cursor
						.getColumnIndexOrThrow("account_id"));
				// The icon column holds whatever AppUtility.getAccountStatus returns for the
				// email's account id.
				row[i] = AppUtility.getAccountStatus(getContext(), accountId);
			} else if (SUGGEST_COLUMN_INTENT_DATA_ID.equals(col)) {
                row[i] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }
        }

        return row;
    }

    private Cursor queryShortcuts(String suggestionId, String[] projection) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "EmailSearchProvider", "getType: " + uri);

        String type = null;
        switch (uriMatcher.match(uri)) {
            case 100:
                // Suggestion URIs report the suggestion MIME type and shortcut URIs the shortcut
                // type; anything unmatched gets null.
                type = SearchManager.SUGGEST_MIME_TYPE;
            break;
            case 200:
                type = SearchManager.SHORTCUT_MIME_TYPE;
        }

        return type;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only: delete, insert and update all reject the call.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
