/*
 * Change key for one long value. read and write move it as an eight-byte long and report an
 * IOException as READ_FAILED or WRITE_FAILED. Identity rests on getName, the decimal value
 * followed by a fixed suffix, which equals, hashCode and matches all use. A HashMap or HashSet
 * lookup therefore finds a key built with the same value.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class FeedFolderKey implements ChangeKeySerializer
{
    long value;

    public FeedFolderKey(long v)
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
            // Replaces the value in place. On failure the old value is kept, since the assignment
            // happens only after readLong returns.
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
        sb.append("AndroidFeedFolder");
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
