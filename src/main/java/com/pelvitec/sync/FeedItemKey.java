/*
 * Change key wrapping a single long value. write stores the value as an eight-byte long and read
 * restores it, with an IOException mapped to WRITE_FAILED or READ_FAILED. equals, hashCode and
 * matches compare the name built by getName, the decimal value plus a fixed suffix, so equal keys
 * share a hash code.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class FeedItemKey implements ChangeKeySerializer
{
    long value;

    public FeedItemKey(long v)
    {
        value = v;
    }

    @Override
    public Result read(InputStream in)
    {
        Result result;
        try
        {
            DataInputStream dis = new DataInputStream(in);
            value = dis.readLong();
            result = Result.OK;
        }
        catch (IOException e)
        {
            result = Result.READ_FAILED;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
    	boolean result = false;
    	// Objects that are not ChangeKeySerializer instances, null included, are never equal,
    	// because instanceof is false for null.
    	if (obj instanceof ChangeKeySerializer)
    		result = matches((ChangeKeySerializer)obj);
    	return result;
    }
    
    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public String getName()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        sb.append("AndroidFeedItem");
        return sb.toString();
    }

    @Override
    public Result write(OutputStream out)
    {
        Result result;
        try
        {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeLong(value);
            result = Result.OK;
        }
        catch (IOException e)
        {
            result = Result.WRITE_FAILED;
        }
        return result;
    }

    @Override
    public boolean matches(ChangeKeySerializer key)
    {
        return (key != null && getName().equals(key.getName()));
    }
}
