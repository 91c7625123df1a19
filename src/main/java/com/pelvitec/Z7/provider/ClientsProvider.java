/*
 * Stores and lists client rows, and only for self-calls, since SimpleProvider's onStart and onStop
 * enforce that. The base insert calls stampCreated before writing, and that step swaps the
 * byte-array key value for its DesCipher encryption under CryptoUtils.defaultKey. Reads get a
 * DecodingCursorFactory built for the same column and key. Updates are refused outright, and rows
 * come back in _id order unless the caller sorts otherwise.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.common.f.DesCipher;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.crypto.CryptoUtils;

/**
 * Provider for the clients table. Encrypts the client key on write and decodes it on read.
 */
class ClientsProvider extends SimpleProvider {

    ClientsProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Updates to clients table not supported");
    }

    @Override
    protected String getTableName() {
        return "clients";
    }

    @Override
    protected String getTables() {
        return "clients";
    }

    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues values) {
        encryptKey(values, session.getCallingClientId());
        return values;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues values) {
        encryptKey(values, session.getCallingClientId());
        return values;
    }

    private void encryptKey(ContentValues values, int uid){
        // Values without a key column pass through unchanged; when one is present, its byte array
        // is replaced with the encrypted bytes under the same column name.
        if (values.containsKey("key")) {
            byte[] keyBytes = values.getAsByteArray("key");
            DesCipher cipher = new DesCipher(CryptoUtils.defaultKey);
            byte[] encKey = cipher.encrypt(keyBytes);
            values.put("key", encKey);
        }
    }

    @Override
    protected String getSortOrder() {
        return "_id ASC";
    }

    @Override
    protected SQLiteDatabase.CursorFactory getCursorFactory(int clientId) {
        return new DecodingCursorFactory(new String[] { "key" },
                CryptoUtils.defaultKey);
    }
}
