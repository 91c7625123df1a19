/*
 * Identifies a feed folder by an integer id and carries its URL and a sync map row id alongside.
 * Equality and hashing use the id alone. The three fields are written and read in the same fixed
 * order: int, string, int.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7FeedFolderIdentifier extends Z7SyncFolderIdentifier {
    private int m_id;
    private String m_url;
    /**
     * -1 means no row id was given; the two-argument constructor leaves it at that value.
     */
    private int m_syncMapItemRowId = -1;

    public Z7FeedFolderIdentifier() {
    }

    public Z7FeedFolderIdentifier(int id, String url) {
        m_id = id;
        m_url = url;
    }

    public Z7FeedFolderIdentifier(int id, String url, int syncMapItemRowId) {
        m_id = id;
        m_url = url;
        m_syncMapItemRowId = syncMapItemRowId;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    public String getURL() {
        return m_url;
    }

    public void setURL(String url) {
        m_url = url;
    }

    public int getSyncMapItemRowId() {
        return m_syncMapItemRowId;
    }

    public void setSyncMapItemRowId(int syncMapItemRowId) {
        m_syncMapItemRowId = syncMapItemRowId;
    }

    /**
     * Feed folders are never reported as predefined.
     */
    public boolean isFolderPredefined() {
        return false;
    }

    public Object clone() {
        // Copies all three fields; the URL string reference is shared rather than copied.
        return new Z7FeedFolderIdentifier(m_id, m_url, m_syncMapItemRowId);
    }

    public Z7Result serialize(OutputStream stream) {
        try {
            DataOutputStream dos = new DataOutputStream(stream);

            dos.writeInt(m_id);
            // The URL must be non-null, since writeUTF throws NullPointerException on null and
            // only IOException is caught.
            dos.writeUTF(m_url);
            dos.writeInt(m_syncMapItemRowId);
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    public Z7Result deserialize(InputStream stream) {
        try {
            DataInputStream dis = new DataInputStream(stream);

            m_id = dis.readInt();
            m_url = dis.readUTF();
            // If the stream ends early, a failure result is returned, and the fields read before
            // that point are already overwritten.
            m_syncMapItemRowId = dis.readInt();
        } catch (IOException e) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        return Z7Result.Z7_OK;
    }

    public boolean equals(Z7SyncItemIdentifier identifier) {
        if ((identifier != null) && (identifier instanceof Z7FeedFolderIdentifier)) {
            final Z7FeedFolderIdentifier ffi = (Z7FeedFolderIdentifier) identifier;
            // The URL and row id are ignored, so two identifiers with id 7 are equal even when
            // their URLs differ.
            return (ffi.m_id == m_id);
        }
        return false;
    }

    public boolean equals(Object identifier) {
        if ((identifier != null) && (identifier instanceof Z7FeedFolderIdentifier)) {
            final Z7FeedFolderIdentifier ffi = (Z7FeedFolderIdentifier) identifier;
            return (ffi.m_id == m_id);
        }
        return false;
    }

    public int hashCode() {
        // The hash is the id itself, which agrees with both equals overloads.
        return m_id;
    }

    public String toNativeId() {
        // Example: id 42 becomes "42".
        return Integer.toString(m_id);
    }

    public String toString() {
        return "Z7FeedFolderIdentifier  " + m_id + " , " + m_url + " , " + m_syncMapItemRowId;
    }
}
