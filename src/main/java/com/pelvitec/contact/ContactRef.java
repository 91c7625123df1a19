/*
 * Wraps a long contact key, with local ids shifted up by OFFSET, 0x10000000. For example,
 * fromLocalId(5) holds 268435461, isLocal is true and getLocalId returns 5.
 */
package com.pelvitec.contact;

public class ContactRef
{
    private final long value;

    public ContactRef(long value)
    {
        this.value = value;
    }

    public ContactRef(String key)
    {
        // Throws NumberFormatException when the key is not a decimal long.
        value = Long.parseLong(key);
    }

    public final long getValue()
    {
        return value;
    }

    public final String toString()
    {
        return String.valueOf(value);
    }

    private static final long OFFSET = 0x10000000;

    /**
     * Returns an instance of {@link ContactRef} for the given local id.
     */
    public static ContactRef fromLocalId(long id)
    {
        return new ContactRef(OFFSET + id);
    }

    public boolean isLocal()
    {
        return value > OFFSET;
    }

    public final long getLocalId()
    {
        return value - OFFSET;
    }
}
