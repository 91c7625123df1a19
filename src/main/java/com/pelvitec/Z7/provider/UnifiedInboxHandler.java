/*
 * Serves a read-only joined view of emails with their accounts and folders. Insert, update and
 * delete always throw, and getTableName throws because a join has no single base table. Queries go
 * to the parent handler with the join from getTables, the account join projection map and a
 * newest-first sort. Unless the caller already filters on special_id, the handler adds a default
 * folder filter. When the calling client's config has a key, results are read through a decoding
 * cursor factory.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * <P>Manipulate our unifiedInbox (read-only) table.
 * <P>NOTES:
 * <P>- Queries all accounts (and can be filtered with account id selection); without a special folder selection only the inbox is queried.
 * <P>- The table is read-only
 */
class UnifiedInboxHandler extends ClientOpHandler {

    UnifiedInboxHandler(ClientConfigManager clientConfigManager, Context context) {
        super(clientConfigManager, context);
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // This is a substring test, so any selection mentioning special_id anywhere, even inside a
      // longer column name, keeps the caller's selection unchanged.
      if (selection == null || selection.indexOf("special_id")<0) {
         Log.d("UInboxOpHndlr","EMAIL_UNIFIED query, not set SPECIAL_FOLDER_ID, use the default Z7_SYNC_FOLDER_ID_INBOX");
        // The caller's selection is wrapped in parentheses so its OR terms cannot escape the added
        // AND. For example, "account_id=?" becomes "(account_id=?) AND (special_id=1)", and a null
        // or empty selection becomes "(special_id=1)".
        final String prepend = (!TextUtils.isEmpty(selection) ? ("(" + selection + ") AND ") : "") + "(";
        selection = prepend +
                    "special_id" +
                    "=" + 1 +
                    ")";
      }

      return super.query(db, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    public int update(
            SQLiteDatabase db,
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Unified inbox is read-only");
    }

    @Override
    protected String getTableName() {
        throw new UnsupportedOperationException("No default table for UnififedInbox");
    }

    @Override
    protected String getTables() {
        return "emails INNER JOIN accounts USING (account_id) INNER JOIN folders ON accounts.account_id=folders.account_id AND emails.folder_id=folders._id";
    }

    @Override
    protected Map getProjectionMap() {
        return ProjectionMaps.accountJoinColumns;
    }

    @Override
    protected String getSortOrder() {
        return "delivery_time" + " DESC";
    }

    /**
     * The key comes from the config of the client id passed in, so each client's rows are decoded
     * with that client's own key.
     */
    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        // Set up column decryption if configured
        byte[] key = session.getClientConfig(clientId).getKey();
        if (key != null) {
            return new DecodingCursorFactory(
                    EmailsOpHandler.encodedColumns,
                    key);
        }

        // Returning null leaves cursor creation to the default factory, so columns come back as
        // stored.
        return null;

    }

}
