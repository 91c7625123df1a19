package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Change key of a synchronized mail item
 *
 */
public class Z7ClientMailChangeKey implements Z7SyncItemChangeKey {

    private boolean m_unread = true;
    private int m_folderId = 0;

    public boolean m_sendReadReceipt = false;

    /**
     * Create an empty Z7ClientMailChangeKey
     */
    public Z7ClientMailChangeKey() {
    }

    /**
     * Create a Z7ClientMailChangeKey with arguments
     *
     * @param unread   The unread flag of the mail
     * @param folderId The folder id of the mail
     */
    public Z7ClientMailChangeKey(boolean unread, int folderId) {
        m_unread = unread;
        m_folderId = folderId;
    }

    public String getSerializedValue() {
        // For example, an unread mail in folder 5 gives "1:5". The read-receipt flag is not
        // included.
        return Integer.toString(m_unread ? 1 : 0) + ":" + m_folderId;
    }

    /**
     * Get the unread value of the mail
     *
     * @return The unread value
     */
    public int getUnreadValue() {
        return m_unread ? 1 : 0;
    }

    /**
     * Get folder id of the mail
     *
     * @return The folder id of the mail
     */
    public int getFolderId() {
        return m_folderId;
    }

    /**
     * Deserialize the data to build Z7ClientMailChangeKey
     *
     * @param stream The Input data
     * @return Z7_OK if succeed; Z7_E_DESERIALIZE_FAILURE if fail
     */
    public Z7Result deserialize(InputStream stream) {
        try {
            DataInputStream dis = new DataInputStream(stream);

            m_unread = dis.readBoolean();
            // Read in the order serialize writes: unread flag, read-receipt flag, folder id.
            m_sendReadReceipt = dis.readBoolean();
            m_folderId = dis.readInt();
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Serialize the Z7ClientMailChangeKey
     *
     * @param stream The output stream where to save the serialized data
     * @return Z7_OK if succeed; Z7_E_SERIALIZE_FAILURE if fail
     */
    public Z7Result serialize(OutputStream stream) {
        try {
            DataOutputStream dos = new DataOutputStream(stream);

            dos.writeBoolean(m_unread);
            dos.writeBoolean(m_sendReadReceipt);
            dos.writeInt(m_folderId);

        } catch (IOException e) {
            return Z7Result.Z7_E_SERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    /**
     * Judge if two Z7ClientMailChangeKey are equal
     *
     * @param identifier A Z7SyncItemChangeKey
     * @return true if unread flag and folder id match
     */
    public boolean equals(Z7SyncItemChangeKey identifier) {
        if ((identifier != null) && (identifier instanceof Z7ClientMailChangeKey)) {
            final Z7ClientMailChangeKey changeKey = (Z7ClientMailChangeKey) identifier;
            // The read-receipt flag is serialized but not compared, so keys that differ only there
            // are equal.
            return (((changeKey.m_unread == m_unread) && (changeKey.m_folderId == m_folderId)));
        }
        return false;
    }

    /**
     * Get the hash code of the Z7ClientMailChangeKey
     *
     * @return The hash code
     */
    public int hashCode() {
        // Unread sets the sign bit and the folder id fills the rest, so unread in folder 5 gives
        // 0x80000005. A negative folder id already has the sign bit, so then both unread states
        // hash alike. Only fields that equals compares are used, so equal keys hash equally.
        int unread = m_unread ? Integer.MIN_VALUE : 0;
        return unread | m_folderId;
    }

    public boolean isUnread() {
        return m_unread;
    }
}
