package com.pelvitec.setting;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * a class to constitute a persistent setting
 *
 */
public class Z7Setting
{
    /**
     * logger
     */
    protected Logger m_logger = Logger.getLogger( this.getClass() );
    
    /**
     * content id
     */
    private short m_contentId;
    
    /**
     * context
     */
    private int m_context;
    
    /**
     * property
     */
    private int m_property;
    
    /**
     * c'tor
     */
    public Z7Setting()
    {
        m_contentId = 0;
        m_context = 0;
        m_property = 0;
    }
    
    /**
     * c'tor
     * 
     * @param contentId integer identifing content type
     * @param context context
     * @param property property
     */
    public Z7Setting( short contentId, int context, int property )
    {
        m_contentId = contentId;
        m_context = context;
        m_property = property;
    }

    /**
     * 
     * @return short identifying content type
     */
    public short getContentId()
    {
        return m_contentId;
    }

    
    /**
     * 
     * @param contentId identifies content type
     */
	public void setContentId( short contentId )
    {
        m_contentId = contentId;
    }


    /**
     * 
     * @return int context
     */
    public int getContext()
    {
        return m_context;
    }


    /**
     * 
     * @param context context identifier
     */
    public void setContext( int context )
    {
        m_context = context;
    }


    /**
     * 
     * @return int property
     */
    public int getProperty()
    {
        return m_property;
    }


    /**
     * 
     * @param property property
     */
	public void setProperty( int property )
    {
        m_property = property;
    }
    
    /**
     * 
     * @param outputStream stream to which this object is serialized
     * @return Z7_OK if serialized successfully; error code
     * otherwise
     */
    public Result serialize( OutputStream outputStream )
    {
        // Fields are written big-endian in a fixed order (short, int, int), 10 bytes in all, and
        // deserialize must read them in that same order. The stream is neither flushed nor closed
        // here, so the caller keeps ownership of it.
        DataOutputStream os = new DataOutputStream( outputStream );

        Result result = Result.Z7_OK;

        try
        {
            os.writeShort( m_contentId );
            os.writeInt( m_context );
            os.writeInt( m_property );
        }
        catch( IOException e )
        {
            m_logger.warn( "error serializing Z7Setting", e );
            result = Result.Z7_E_SERIALIZE_FAILURE;
        }
        return result;
    }
    
    /**
     * 
     * @param inputStream stream from which object is created
     * @return Z7_OK if deserialized successfully; error 
     * code otherwise
     */
    public Result deserialize( InputStream inputStream )
    {
        // Reads in the same order serialize writes. If the stream ends early, fields already read
        // keep their new values and the rest keep their old ones.
        DataInputStream is = new DataInputStream( inputStream );
        
        Result result = Result.Z7_OK;
        
        try
        {
            m_contentId = is.readShort();
            m_context = is.readInt();
            m_property = is.readInt();
        }
        catch( IOException e )
        {
            m_logger.warn( "error deserializing Z7Setting", e );
            result = Result.Z7_E_DESERIALIZE_FAILURE;
        }
        
        return result;
    }

    
    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal settings hash alike. Overflow just wraps.
        // Example: content 1, context 2, property 3 gives 3 + 26 + 69 = 98.
        return m_contentId * 3 + m_context * 13 + m_property * 23;
    }

    @Override
    public boolean equals( Object obj )
    {
        // instanceof is false for null, so null is never equal. Subclass instances can compare
        // equal.
        if( !( obj instanceof Z7Setting ) )
        {
            return false;
        }
        
        Z7Setting setting = (Z7Setting)obj;
        
        return ( m_contentId == setting.getContentId() &&
                m_context == setting.getContext() &&
                m_property == setting.getProperty() );
    }
    
    @Override
    public String toString()
    {
        return "Z7Setting[content=" + m_contentId + ",context=" +
                m_context + ",property=" + m_property + "]";
    }

}
