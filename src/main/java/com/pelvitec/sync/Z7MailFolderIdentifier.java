/*
 * Identifies a mail folder by a local integer id, together with its special-folder id and the row
 * id of its sync map table entry. Identity rests on the local id alone: both equals overloads
 * compare only m_id and hashCode returns it, so identifiers that differ only in special id or row
 * id are equal. serialize and deserialize write and read the three fields as 4-byte big-endian
 * ints in the order id, special id, row id. Any change to one method's order or field count must
 * be matched in the other.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7MailFolderIdentifier extends Z7SyncFolderIdentifier {
    /**
     * The local id defaults to 0 when the no-argument constructor is used.
     */
    private int m_id = 0;
    private int m_specialFolderId;
    /**
     * The row id is -1 until a row id is given to the constructor or setSyncMapItemRowId.
     */
    private int m_syncMapItemRowId = -1;
    
    public Z7MailFolderIdentifier() {
        super();
    }
    
    /**
     * Constructor. 
     * 
     * @param id  Folder ID
     * @param specialFolderId  Special folder ID
     */
    public Z7MailFolderIdentifier(int id, int specialFolderId) {
        super();
        m_id = id;
        m_specialFolderId = specialFolderId;
    }
    
    /**
     * Constructor. 
     * 
     * @param id  Folder ID
     * @param specialFolderId  Special folder ID
     * @param syncMapItemRowId Row Id within the Sync Map table that corresponds to this folder
     */
    public Z7MailFolderIdentifier(int id, int specialFolderId, int syncMapItemRowId) {
        super();
        m_id = id;
        m_specialFolderId = specialFolderId;
        m_syncMapItemRowId = syncMapItemRowId;
    }
    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#isFolderPredefined()
     */
    public boolean isFolderPredefined() {
        boolean retval = false;
        
        // A special id of 0 (NONE) yields false without calling Z7Folder; any other value is
        // judged by Z7Folder.isPredefinedFolderId.
        if (m_specialFolderId != Z7MailConstants.Z7_MSG_FOLDER_ID_NONE) {
            retval = Z7Folder.isPredefinedFolderId(m_specialFolderId);
        }
            
        return retval;
    }

    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#deserialize(java.io.InputStream)
     */
    public Z7Result deserialize(InputStream inStream) {
        try {
            DataInputStream input = new DataInputStream(inStream);
            // A stream that ends early throws EOFException, an IOException, and the method returns
            // the failure result. Fields read before the failure keep their new values.
            m_id = input.readInt();
            m_specialFolderId = input.readInt();
            m_syncMapItemRowId = input.readInt();
        }
        catch (IOException ioe) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }
        
        return Z7Result.Z7_OK;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        boolean retval = false;
        
        if (o != null && o instanceof Z7MailFolderIdentifier) {
            retval = ((Z7MailFolderIdentifier)o).m_id == m_id;
        }
        
        return retval;
    }

    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#equals(com.pelvitec.sync.Z7SyncItemIdentifier)
     */
    public boolean equals(Z7SyncItemIdentifier o) {
        boolean retval = false;
        
        if (o != null && o instanceof Z7MailFolderIdentifier) {
            retval = ((Z7MailFolderIdentifier)o).m_id == m_id;
        }
        
        return retval;
    }

    /* (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncItemIdentifier#hashCode()
     */
    public int hashCode() {
        // Returning m_id keeps hashCode consistent with equals, which also compares only m_id.
        return m_id;
    }

    public Z7Result serialize(OutputStream outStream) {
        try {
            // The DataOutputStream is neither flushed nor closed here, so the caller's stream
            // stays open and under the caller's control.
            DataOutputStream output = new DataOutputStream(outStream);
            output.writeInt(m_id);
            output.writeInt(m_specialFolderId);
            output.writeInt(m_syncMapItemRowId);
        }
        catch (IOException ioe) {
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }

        return Z7Result.Z7_OK;
    }
    
    public int getId() {
        return m_id;
    }
    
    public int getSpecialFolderId() {
        return m_specialFolderId;
    }
    
    public int getSyncMapItemRowId() {
        return m_syncMapItemRowId;
    }
    
    public void setSyncMapItemRowId(int rowId) {
        m_syncMapItemRowId = rowId;
    }

    public String toNativeId() {
        // The native id is the decimal form of the local id; for example, id 42 gives "42".
        return Integer.toString(m_id);
    }
    
    public Object clone() {
        // All three fields are carried over through the three-argument constructor.
        return new Z7MailFolderIdentifier(m_id, m_specialFolderId, m_syncMapItemRowId);
    }
    
    public String toString() {
        return "FolderIdentifier - local id " + m_id +
                ", special id " + m_specialFolderId +
                ", map item row id " + m_syncMapItemRowId;
    }


}
