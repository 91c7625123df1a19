/*
 * Serves the dbprefs key-value table, whose URI path after the first segment carries an account
 * id, a category and a key. Those path parts become the filter for reads and writes and extra
 * column values on insert. The client_id is resolved from the account id through the session,
 * except that rows in the Defaults category are matched without any client filter.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.util.SelectionBuilder;

import java.util.List;
import java.util.Map;

/**
 * Handles the dbprefs table.
 * 
 */
public class DbPrefsOpHandler extends ClientScopedProvider {

    protected DbPrefsOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getBaseSelection() {
        // No base clause is returned here; client scoping is added by buildSelection instead,
        // which lets Defaults rows be reached.
        return null;
    }

    @Override
    protected String getTables() {
        return "dbprefs";
    }

    @Override
    protected String getTableName() {
        return "dbprefs";
    }

    @Override
    protected String getSortOrder() {
        return "key DESC";
    }

    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues initialValues) {
        initialValues.putAll(parseUriValues(uri));
        Integer accountId = initialValues.getAsInteger("account_id");
        // An account id above zero maps to that account's client; zero or absent falls back to the
        // client taken from the URI.
        int clientId = accountId != null && accountId > 0 ? resolveClientId(accountId, uri) : getClientId(uri);
        initialValues.put("client_id", String.valueOf(clientId));
        return initialValues;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues initialValues) {
        return initialValues;
    }
    
    @Override
    protected SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();

        ContentValues cv = parseUriValues(uri);
        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            // Every path value becomes an equality condition, and only these URI-derived
            // conditions are built; the selection and selectionArgs parameters are not read.
            // Example: path segments 5, General, foo give account_id=?, category=?, key=? and then
            // client_id=? for account 5.
            builder.addSelectionWithArg(entry.getKey() + "=?", entry.getValue().toString());
        }

        if (!"Defaults".equals(cv.getAsString("category"))) {
            Integer accountId = cv.getAsInteger("account_id");
            builder.addSelectionWithArg("client_id=?", String.valueOf(resolveClientId(accountId != null ? accountId : 0, uri)));
        }

        return builder;
    }

    /**
     * Extracts account id, category and key from the URI path segments.
     */
    private ContentValues parseUriValues(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        ContentValues cv = new ContentValues();
        if (pathSegments.size() > 1) {
            cv.put("account_id", pathSegments.get(1));
        }
        if (pathSegments.size() > 2) {
            cv.put("category", pathSegments.get(2));
        }
        if (pathSegments.size() > 3) {
            cv.put("key", Uri.decode(pathSegments.get(3)));
        }

        return cv;
    }

    /**
     * Determine client id for account id. An account id of 0 means the client is derived from the URI.
     */
    private int resolveClientId(int accountId, Uri uri) {
        return accountId == 0 ? getClientId(uri) : session.getClientIdForAccount(accountId);
    }
}
