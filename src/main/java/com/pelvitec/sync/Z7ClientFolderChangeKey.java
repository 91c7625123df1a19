/*
 * Change key for a folder, made of its parent folder id and its name, written to and read from a
 * binary stream in the same field order.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7ClientFolderChangeKey implements Z7SyncItemChangeKey {

    private int m_parentFolderId;
    private String m_folderName;

    public Z7ClientFolderChangeKey() {
    }

    public Z7ClientFolderChangeKey(int parentFolderId, String folderName)
    {
        m_parentFolderId = parentFolderId;
        m_folderName = folderName;
    }
    
	public Z7Result deserialize(InputStream stream)
	{
		try {
			DataInputStream dis = new DataInputStream(stream);
			
			m_parentFolderId = dis.readInt();
			// Reads the modified-UTF string that writeUTF produced, so the field order here must
			// match serialize.
			m_folderName = dis.readUTF();
		} catch (IOException e) {
			return Z7Result.Z7_E_FAIL;
		}
		return Z7Result.Z7_OK;
	}

	public boolean equals(Z7SyncItemChangeKey identifier)
	{
		if ((identifier != null) && (identifier instanceof Z7ClientFolderChangeKey))
		{
			final Z7ClientFolderChangeKey key = (Z7ClientFolderChangeKey)identifier;
	        // Needs a non-null name on the other key. Both the parent id and the name must match.
	        return (((key.m_parentFolderId == m_parentFolderId) && key.m_folderName.equals(m_folderName)));
		}
		return false;
	}
    
	public String getSerializedValue()
	{
		// Example: parent 12 with the name Inbox gives "12:Inbox".
		return m_parentFolderId + ":" + m_folderName;
	}
	
	public Z7Result serialize(OutputStream stream)
	{
		try {
			DataOutputStream dos = new DataOutputStream(stream);
			
			dos.writeInt(m_parentFolderId);
			// A null name makes writeUTF throw NullPointerException, which this catch does not
			// handle.
			dos.writeUTF(m_folderName);
		} catch (IOException e) {
			return Z7Result.Z7_E_FAIL;
		}
		return Z7Result.Z7_OK;
	}   
}
