/*
 * Adapts an Apache HttpEntity to ResponseEntity and turns IOExceptions into ConnectorException
 * with the unknown-I/O code. When the Content-Encoding value is gzip, in any letter case,
 * getStream inflates the body and getDeclaredLength returns -1, because the entity length counts
 * compressed bytes.
 */
package com.pelvitec.eas.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;

import com.pelvitec.activesync.http.ConnectorException;
import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.activesync.http.ResponseEntity;
import com.pelvitec.eas.EasException;

public class ResponseEntityWrapper implements ResponseEntity
{
    private HttpEntity entity = null;    
    private HttpHeader contentEncodingHeader = null;

    public ResponseEntityWrapper(HttpEntity httpEntity, HttpHeader contentEncoding)
    {
        entity = httpEntity;
        contentEncodingHeader = contentEncoding;
    }

    @Override
    public Object getContent() throws ConnectorException
    {
		try
		{
			// Returns the raw stream, which may still be compressed; getStream is the decoding
			// path.
			return entity.getContent();
		}
		catch (IOException ex)
		{
		    throw new ConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, ex);
		}
    }
    
    @Override
    public long getLength()
    {
    	return entity.getContentLength();
    }

    @Override
    public InputStream getStream() throws ConnectorException
    {
    	InputStream stream;
    	if(contentEncodingHeader != null && "gzip".equalsIgnoreCase(contentEncodingHeader.getValue()))
    	{
    		try
    		{
    			// GZIPInputStream reads the gzip header in its constructor, so a body that is not
    			// gzip fails here with an IOException.
    			stream = new GZIPInputStream((InputStream)getContent());
    		}
    		catch (IOException ex)
    		{
    		    throw new ConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, ex);
    		}
    	}
    	else
    		stream = (InputStream)getContent();
    	return stream;
    }

	@Override
	public long getDeclaredLength()
	{
		return (contentEncodingHeader != null && "gzip".equalsIgnoreCase(contentEncodingHeader.getValue())) ? -1L : getLength();
	}
    
    @Override
    public void close() throws ConnectorException
    {
		try
		{
			// Reads and discards any unread body so the underlying connection can be released.
			entity.consumeContent();
		}
		catch (IOException ex)
		{
		    throw new ConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, ex);
		}
    }
}
