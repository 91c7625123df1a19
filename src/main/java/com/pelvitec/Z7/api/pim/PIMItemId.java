/*
 * Identifies a mail item by item id, folder and account. It can be built from raw values, from a
 * database cursor row, or from a common EmailData. Equality and hashing use all three fields, so
 * ids work as map keys. toZ7EmailId converts an id to the form the remote interface expects.
 */
package com.pelvitec.Z7.api.pim;

import android.database.Cursor;

import com.pelvitec.Z7.common.Z7EmailId;

public class PIMItemId {

    private final long m_itemId;
    private final int m_folder;
    private final int m_account;

    public PIMItemId(long id, int folder, int account) {
        m_itemId = id;
        m_folder = folder;
        m_account = account;
    }

    public PIMItemId(Cursor cursor) {
        // The cursor must be positioned on a row with _id, folder_id and account_id columns. A
        // missing column throws IllegalArgumentException.
        m_itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        m_folder = cursor.getInt(cursor.getColumnIndexOrThrow("folder_id"));
        m_account = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
    }

    public PIMItemId(com.pelvitec.Z7.common.pim.EmailData item) {
        m_itemId = item.getId();
        m_folder = item.getFolderId();
        m_account = item.getAccountId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PIMItemId id = (PIMItemId) o;

        if (m_account != id.m_account) return false;
        if (m_folder != id.m_folder) return false;
        if (m_itemId != id.m_itemId) return false;

        return true;
    }

    public int getAccount() {
        return m_account;
    }

    public int getFolder() {
        return m_folder;
    }

    public long getId() {
        return m_itemId;
    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so equal ids hash alike. The long id is
        // folded into an int by XOR-ing its high and low 32 bits.
        int result = 1;
        result = 31 * result + m_account;
        result = 31 * result + m_folder;
        result = 31 * result + (int) (m_itemId ^ (m_itemId >>> 32));
        return result;
    }

    /** @hide */ Z7EmailId toZ7EmailId() {
        // Arguments go in account, folder, id order, which is the reverse of this class's own
        // constructor.
        return new Z7EmailId(m_account, m_folder, m_itemId);
    }

}
