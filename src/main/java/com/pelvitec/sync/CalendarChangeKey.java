/*
 * Change key holding one long value, written and read as an eight-byte big-endian long through
 * DataOutputStream and DataInputStream. I/O failures come back as WRITE_FAILED or READ_FAILED.
 * Matching looks only at the string getName builds.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class CalendarChangeKey implements ChangeKeySerializer
{
    long value;

    public CalendarChangeKey(long v)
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
    public boolean matches(ChangeKeySerializer key)
    {
        // A null key never matches, while a key of any class whose getName gives the same string
        // does.
        return key == null ? false : getName().equals(key.getName());
    }

    @Override
    public String getName()
    {
        StringBuilder sb = new StringBuilder();
        // The name is the decimal value followed by a fixed suffix, so 42 and -42 give different
        // names.
        sb.append(value);
        sb.append("AndroidCalendar");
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
    public String toString()
    {
    	StringBuilder sb = new StringBuilder(64);
    	sb.append("Z7CalendarSyncItemChangeKey(").append(value).append(')');
    	return sb.toString();
    }
   
}
