/*
 * Change key made of an integer index and a string name. write emits a four-byte int, then the
 * name with writeUTF, which is a two-byte length followed by modified UTF-8; read takes them back
 * in that order. Any IOException in either direction becomes IO_ERROR. getName joins both parts
 * with a colon, so 3 and "Inbox" give "3:Inbox".
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class IntStringKey implements ChangeKeySerializer
{
    private int index;
    private String name;

    /**
     * Leaves index at 0 and name null until read fills them.
     */
    public IntStringKey()
    {
    }

    public IntStringKey(int i, String n)
    {
        index = i;
        name = n;
    }

    @Override
    public Result read(InputStream in)
    {
        Result result;
        try
        {
            DataInputStream dis = new DataInputStream(in);
            index = dis.readInt();
            name = dis.readUTF();
            result = Result.OK;
        }
        catch (IOException e)
        {
            result = Result.IO_ERROR;
        }
        return result;
    }

    @Override
    public boolean matches(ChangeKeySerializer key)
    {
        boolean result = false;
        if (key != null && key instanceof IntStringKey)
        {
            IntStringKey intStringKey = (IntStringKey) key;
            // Only another IntStringKey can match, and both index and name must be equal.
            result = intStringKey.index == index && intStringKey.name.equals(name);
        }
        return result;
    }

    @Override
    public String getName()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(index);
        sb.append(":");
        sb.append(name);
        return sb.toString();
    }

    @Override
    public Result write(OutputStream out)
    {
        Result result;
        try
        {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(index);
            dos.writeUTF(name);
            result = Result.OK;
        }
        catch (IOException e)
        {
            result = Result.IO_ERROR;
        }
        return result;
    }
}
