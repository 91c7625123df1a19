/*
 * Serves the emails table joined with accounts on account_id, sorted newest delivery first. Before
 * rows are stored it derives _from_email from the _from value and passes the body, subject and
 * html_body columns through a DesCipher keyed per client. When that client has a key, read cursors
 * come from DecodingCursorFactory, so the same three columns decode on access.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.util.Rfc822Token;
import android.util.Log;

import com.pelvitec.Z7.common.f.DesCipher;
import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * Handles the emails table.
 * 
 */
class EmailsOpHandler extends ClientOpHandler {

    EmailsOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "emails";
    }

    @Override
    protected String getTables() {
        return "emails INNER JOIN accounts USING (account_id)";
    }

    @Override
    protected Map getProjectionMap() {
        return ProjectionMaps.emailJoinColumns;
    }

    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues initialValues) {
        // Both steps run before the inherited stamping, so _from_email and the cipher output are
        // part of the values it receives.
        normalizeFrom(initialValues);
        encryptColumns(initialValues, getClientId(uri));
        super.stampCreated(uri, initialValues);
        return initialValues;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues initialValues) {
        normalizeFrom(initialValues);
        encryptColumns(initialValues, getClientId(uri));
        super.stampModified(uri, initialValues);
        return initialValues;
    }

    private void normalizeFrom(ContentValues cv) {
        // Parse the sender address into _from_email
        String from = (String) cv.get("_from");
        if (from != null) {
            // Only the first address is kept; an unparsable sender leaves _from_email unset and
            // just logs a warning.
            Rfc822Token addr = EmailDatabaseHelper.parseFirstAddress(from);
            if (addr != null) {
                cv.put("_from_email", addr.getAddress());
            } else {
                Log.w("EmailsOpHdlr", "email " + from + " could parts email part");
            }
        }
    }

    @Override
    protected String getSortOrder() {
        return "delivery_time DESC";
    }

    /**
     * Shared by the cursor factory and the write path, so both treat the same columns.
     */
    static final String[] encodedColumns = { "body", "subject", "html_body" };

    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int client_id) {
        byte[] key = session.getClientConfig(client_id).getKey();
        // Returns null when the client has no key, so no decoding cursor is set up.
        return key != null ? new DecodingCursorFactory(encodedColumns, key) : null;
    }

    private void encryptColumns(ContentValues values, int client_id) {
        // encrypt columns
        byte[] key = session.getClientConfig(client_id).getKey();
        // Clients without a key store these columns as supplied; columns not present in values are
        // skipped.
        if (key != null) {
            DesCipher cipher = new DesCipher(key);
            for (String col : encodedColumns) {
                if (values.containsKey(col)) {
                    values.put(col, cipher.decryptString(values.getAsString(col)));
                }
            }
        }
    }
}
