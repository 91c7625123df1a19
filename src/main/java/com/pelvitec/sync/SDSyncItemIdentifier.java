/*
 * Identifies one synced item by a boxed native id, a parent folder, a sync map key, a content id
 * and an account id, and writes or reads these fields on a binary stream. serialize and
 * deserialize must keep the same order: the native id through DataSerializer, then parent folder
 * and sync map id as ints, the content id as a short, and the account id as an int. equals and
 * hashCode use the content id, parent folder, account id and native id but not the sync map id, so
 * two identifiers that differ only in that key are equal.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.NotSupportedTypeException;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDSyncItemIdentifier extends Z7SyncItemIdentifier {
	public static final String TAG = "SDSyncItemIdentifier";

	private Integer m_nativeId;
	//The parent folder of the item
	private int m_parentFolder = 0;

	private int m_syncMapItemId;
	/** the content id e.g. C_MAIL = 256 etc*/
	private short m_contentId;
	private int m_accountId;
	
	public SDSyncItemIdentifier() {
		//Constructor used for serialization
	}
	
	public SDSyncItemIdentifier(Integer id, int parentFolder, int syncMapItemID, short view, int accountID) {
		m_nativeId = id;
		m_parentFolder = parentFolder;
		m_syncMapItemId = syncMapItemID;
		m_contentId = view;
		m_accountId = accountID;
	}

	/**
	 * Leaves the account id at -1.
	 */
	public SDSyncItemIdentifier(Integer id, int parentFolder, int syncMapItemID, short view) {
		this(id, parentFolder, syncMapItemID, view, 
				-1);
	}

	public SDSyncItemIdentifier(int id, int parentFolder, int syncMapItemID, short view, int accountID) {
		this(Integer.valueOf(id), parentFolder, syncMapItemID, view, accountID);
	}
	
	/**
	 * Fills in parent folder 0, sync map id -1 and content id 258, which is the value getIntId
	 * refuses.
	 */
	public SDSyncItemIdentifier(int id, int accountID) {
		this(Integer.valueOf(id), 0, -1, (short) 258, accountID);
	}
	
	
	//	----------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.pelvitec.sync.Z7SyncItemIdentifier#deserialize(java.io.InputStream)
	 */
	@Override
	public Z7Result deserialize(InputStream inputStream) {
		try {
			DataInputStream dis = new  DataInputStream(inputStream);
			// Fields are overwritten one by one, so an IOException partway through returns
			// Z7_E_DESERIALIZE_FAILURE with the earlier fields already replaced. A
			// NotSupportedTypeException is only logged at verbose level, and the method then
			// returns Z7_OK.
			m_nativeId = (Integer) DataSerializer.deSerialize(dis);
			m_parentFolder = dis.readInt();
			m_syncMapItemId = dis.readInt();
			m_contentId = dis.readShort();
			m_accountId = dis.readInt();
		} catch (IOException e) {
			return Z7Result.Z7_E_DESERIALIZE_FAILURE;
		} catch (NotSupportedTypeException e) {
			Z7Logger.v(TAG, "error",e);
		}
		return Z7Result.Z7_OK;
	}

	/* (non-Javadoc)
	 * @see com.pelvitec.sync.Z7SyncItemIdentifier#serialize(java.io.OutputStream)
	 */
	@Override
	public Z7Result serialize(OutputStream outputStream) {
		try {
			DataOutputStream dos = new DataOutputStream(outputStream);
			// The native id comes first and goes through DataSerializer, so deserialize must read
			// it with DataSerializer.deSerialize before the fixed-width fields.
			DataSerializer.serialize(dos, m_nativeId);
			dos.writeInt(m_parentFolder);
			dos.writeInt(m_syncMapItemId);
			dos.writeShort(m_contentId);
			dos.writeInt(m_accountId);
		} catch (IOException e) {
			return Z7Result.Z7_E_SERIALIZE_FAILURE;
		} catch (NotSupportedTypeException e) {
			Z7Logger.v(TAG, "error", e);
		}
		return Z7Result.Z7_OK;
	}

	public int getParentFolderId() {
		return m_parentFolder;
	}
	
	/**
	 * @param parentId parent folder id
	 */
	public void setParentFolderId(int parentId) {
		m_parentFolder = parentId;
	}

	@Override
	public short getDataType() {
		return 101;
	}

	public short getContentId() {
		return m_contentId;
	}


	public int getAccountId() {
		return m_accountId;
	}
	
	public Integer getId() {
		return m_nativeId;
	}
	
	/**
	 * Mixes the same four fields that equals compares, so equal identifiers hash alike. Example:
	 * account 0, content 0, null native id and folder 0 give 31^4 = 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + m_accountId;
		result = prime * result + m_contentId;
		result = prime * result + ((m_nativeId == null) ? 0 : m_nativeId.hashCode());
		result = prime * result + m_parentFolder;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		SDSyncItemIdentifier other = (SDSyncItemIdentifier) obj;
		if (m_contentId != other.m_contentId)
			return false;
		if (m_parentFolder != other.m_parentFolder)
			return false;
		if (m_accountId != other.m_accountId)
			return false;
		if (m_nativeId == null) {
			if (other.m_nativeId != null)
				return false;
		} else if (!m_nativeId.equals(other.m_nativeId))
			return false;
		return true;
	}

	public int getIntId() {
		// 258 is the contact content id
		if (258 == m_contentId) {
			throw new IllegalArgumentException("getIntId() not allowed for contacts");
		}
		return m_nativeId;
	}

	/**
	 * key of this item in the sync map
	 */
	public int getSyncMapItemLocalId() {
		return m_syncMapItemId;
	}

	/**
	 * Routes calls made through the base-class type to the Object overload, so both follow the
	 * same rules.
	 */
	@Override
	public boolean equals(Z7SyncItemIdentifier siid) {
		return this.equals((Object) siid);
	}
	
	public void setSyncMapItemId( int syncMapItemId ) {
		m_syncMapItemId = syncMapItemId;
	}

	@Override
	public String toString() {
		return "parent folder: " + m_parentFolder + " native id: " + m_nativeId + 
				" sync map id: " + m_syncMapItemId + " content: " + m_contentId +" m_accountId " 
				+ m_accountId;
	}

	@Override
	public String toNativeId() {
		// A missing id comes back as the four-letter text "null", not as a null reference.
		return (m_nativeId == null ? "null" : m_nativeId.toString());
	}

	@Override
	public Object clone() {
		// Copies all five fields, including the sync map id that equals ignores.
		SDSyncItemIdentifier other = new SDSyncItemIdentifier(m_nativeId, m_parentFolder, m_syncMapItemId, m_contentId, m_accountId);
		return other;
	}
}
