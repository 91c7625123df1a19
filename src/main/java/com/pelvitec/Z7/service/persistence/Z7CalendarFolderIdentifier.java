/*
 * Identifies a calendar sync folder by its integer native id, plus a predefined flag and a sync
 * map row id that defaults to -1. Equality and hashCode use only the native id, so identifiers
 * that differ only in the other two fields are equal. serialize and deserialize move the three
 * fields as int, boolean and int in that order (9 bytes), so the two must change together. Each
 * closes the stream it was given and reports failure through Z7Result instead of throwing.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7CalendarFolderIdentifier extends Z7SyncFolderIdentifier 
{
	private int m_nativeId;
	private boolean m_isPredefined;
	private int m_syncMapItemRowId = -1;
	
	public Z7CalendarFolderIdentifier()
	{
	}

	/**
	 * The type argument is not stored, and the folder is marked as not predefined.
	 */
	public Z7CalendarFolderIdentifier(int nativeId, int type, int syncMapItemRowId)
	{
		m_nativeId = nativeId;
		m_isPredefined  = false;
		m_syncMapItemRowId = syncMapItemRowId;
	}
	
	/**
	 * The row id keeps its default of -1.
	 */
	public Z7CalendarFolderIdentifier(int nativeId, boolean isPredefined)
	{
		m_nativeId = nativeId;
		m_isPredefined  = isPredefined;
	}
	
	public Z7CalendarFolderIdentifier(int nativeId, boolean isPredefined, int syncMapItemRowId)
	{
		m_nativeId = nativeId;
		m_isPredefined  = isPredefined;
		m_syncMapItemRowId = syncMapItemRowId;
	}
	
	@Override
	public boolean isFolderPredefined()
	{
		return m_isPredefined;
	}

	/** Overridden to implement */
	@Override
	public String toNativeId()
	{
		return Integer.toString(m_nativeId);
	}
	
	/** Overridden to implement */
	@Override
	public boolean equals(Z7SyncItemIdentifier id)
	{
		/* If id is null return false */
		if (id == null)
			return false;

		// Only another calendar folder identifier can be equal, and only its native id is
		// compared.
		if( !(id instanceof Z7CalendarFolderIdentifier ) )
			return false;

		return m_nativeId == ((Z7CalendarFolderIdentifier)id).m_nativeId;

	}
	
	/** Overridden to implement */
	@Override
	public boolean equals(Object id)
	{
		/* If id is null return false */
		if (id == null)
			return false;

		if( !(id instanceof Z7CalendarFolderIdentifier ) )
			return false;

		// The cast makes this call resolve to the identifier overload above instead of recursing
		// into this method.
		return equals((Z7CalendarFolderIdentifier)id);
	}
	
	/** Overridden to implement */
	@Override
	public int hashCode()
	{
		// Matches equals by hashing the native id alone.
		return m_nativeId;
	}
	
	@Override
	public Z7Result serialize(OutputStream stream)
	{
		Z7Result result;
		
		/* initialize object output stream */
		DataOutputStream os = new DataOutputStream(stream);
		
		try
		{
			/* serialize member m_nativeId */
			os.writeInt(m_nativeId);
			
			/* serialize member m_isPredefined */
			os.writeBoolean(m_isPredefined);

			// The row id is written last, and deserialize reads it back from the same position.
			os.writeInt(m_syncMapItemRowId);
			
			result = Z7Result.Z7_OK;
		}
		catch (IOException e)
		{
			Z7Logger.e("CalendarFolderIdentifier", "Serialization failed", e);
			result = Z7Result.Z7_E_FAIL;
		}
		finally
		{
			try 
			{
				// Closing the data stream also closes the stream passed in, so callers cannot
				// write more to it afterwards.
				os.close();
			}
			catch (IOException e)
			{	/* ignore */ }
		}
		
		return result;
	}
	
	@Override
	public Z7Result deserialize(InputStream stream)
	{
		Z7Result result;
		
		/* initialize object input stream */
		DataInputStream is = new DataInputStream(stream);
		
		try
		{
			/* deserialize member m_nativeId */
			m_nativeId = is.readInt();
			
			/* deserialize member m_isPredefined */
			m_isPredefined = is.readBoolean();
	
			/* deserialize member m_syncMapItemRowId */
			m_syncMapItemRowId = is.readInt();
			
			result = Z7Result.Z7_OK;
		}
		catch (IOException e)
		{
			Z7Logger.e("CalendarFolderIdentifier", "Deserialization failed", e);
			result = Z7Result.Z7_E_FAIL;
		}
		finally
		{
			try 
			{
				is.close();
			}
			catch (IOException e)
			{	/* ignore */ }
		}
		
		return result;
	}

    @Override
    public Object clone() {
        return new Z7CalendarFolderIdentifier(m_nativeId, m_isPredefined, m_syncMapItemRowId);
    }

    public int getNativeId() {
        return m_nativeId;
    }

    public int getSyncMapItemRowId() {
        return m_syncMapItemRowId;
    }

    public void setSyncMapItemRowId( int syncMapItemRowId ){
        m_syncMapItemRowId = syncMapItemRowId; 
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
    	// The sync map row id is not included in the text.
    	StringBuilder sb = new StringBuilder();
    	sb.append("[Z7CalendarfolderIdentifier nativeId=")
    		.append(m_nativeId)
    		.append(" precreated=")
    		.append(m_isPredefined)
    		.append("]");
    	return sb.toString();
    }

}
