/*
 * Copies one account row out of a Cursor into immutable fields when it is constructed, so later
 * cursor moves do not change it. The getters return those copies, and the scope tests compare the
 * stored scope number with fixed values.
 */
package com.pelvitec.Z7.api.account;

import android.database.Cursor;

public class ClientAccountAdapter {

    private final int mId;

    private final String mAccountName;

    private String mEmailAddress;
    
    private final int mScope;

    private final String mIspName;

    private final boolean mOnline;

    private final byte mStatus;

    private String mUsername;

    /**
     * It reads the row at the cursor's current position, so the caller must move the cursor first;
     * a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public ClientAccountAdapter(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
        // The cast keeps only the low 8 bits, so a stored 300 becomes 44.
        mStatus = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        // Any nonzero status2 counts as online; only 0 means offline.
        mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("status2")) != 0;
        mIspName = cursor.getString(cursor.getColumnIndexOrThrow("name_id"));
        mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mUsername = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
        mScope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
        mEmailAddress = cursor.getString(cursor.getColumnIndexOrThrow("email"));
    }
    
    public boolean isOnline() {
        return mOnline;
    }

    public int getId() {
        return mId;
    }

    public String getIspName() {
        return mIspName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getUsername() {
        return mUsername;
    }

    public int getScope() {
        return mScope;
    }

    public byte getStatus() {
        return mStatus;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * It is true for scopes 0 to 3 and for 8 through isScopeEAS; scope 5, which isScopeIm tests
     * for, gives false.
     */
    public boolean isScopeEmail() {
        return mScope == 0 || mScope == 1
                || mScope == 2 || mScope == 3
                || isScopeEAS();
    }

    public boolean isScopeEAS() {
        return mScope == 8;
    }

    public boolean isScopeIm() {
        return mScope == 5;
    }
}
