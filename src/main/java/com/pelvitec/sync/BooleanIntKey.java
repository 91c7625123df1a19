/*
 * Change key built from an enabled flag and an integer level, with a public pinned flag that is
 * serialized but plays no part in getName or matches. getName writes the flag as 1 or 0, then a
 * colon and the level, so enabled with level 5 gives "1:5". read and write use the same field
 * order, so a key written by write is restored by read. An IOException becomes READ_FAILED or
 * WRITE_FAILED instead of being thrown.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class BooleanIntKey implements ChangeKeySerializer
{
    private boolean enabled;
    private int level;
    public boolean pinned;

    public BooleanIntKey()
    {
        enabled = true;
        level = 0;
        pinned = false;
    }

    public BooleanIntKey(boolean b, int i)
    {
        enabled = b;
        level = i;
        pinned = false;
    }

    @Override
    public String getName()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(( enabled ? 1 : 0 ));
        buf.append(":");
        buf.append(level);
        return buf.toString();
    }

    @Override
    public Result read(InputStream in)
    {
        Result result;
        try
        {
            DataInputStream dis = new DataInputStream(in);
            // Order must mirror write: one byte for enabled, one for pinned, then four bytes for
            // level.
            enabled = dis.readBoolean();
            pinned = dis.readBoolean();
            level = dis.readInt();
            result = Result.OK;
        }
        catch (IOException e)
        {
            result = Result.READ_FAILED;
        }
        return result;
    }

    @Override
    public Result write(OutputStream out)
    {
        Result result;
        try
        {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeBoolean(enabled);
            dos.writeBoolean(pinned);
            dos.writeInt(level);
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
        boolean result = false;
        if (key != null && key instanceof BooleanIntKey)
        {
            BooleanIntKey boolKey = (BooleanIntKey) key;
            // Only another BooleanIntKey can match, and only enabled and level are compared.
            result = boolKey.enabled == enabled && boolKey.level == level;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Puts enabled in the top bit and ORs in level, so enabled with level 3 gives 0x80000003.
        // A negative level already has that bit set, so for it the flag does not change the hash.
        return (enabled ? 0x80000000 : 0) | level;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
