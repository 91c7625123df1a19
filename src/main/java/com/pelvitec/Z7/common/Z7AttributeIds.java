package com.pelvitec.Z7.common;

/**
 * Attribute ids of an IM roster entry (presence object and list, active flag, priority, status,
 * roster flag, base and extended presence).
 */
public final class Z7AttributeIds
{
    private Z7AttributeIds() { }

    public static final int Z7_ATTRIBUTE_PRESENCE_OBJECT = 1;
    public static final int Z7_ATTRIBUTE_PRESENCE_LIST = 2;
    public static final int Z7_ATTRIBUTE_ACTIVE = 3;
    public static final int Z7_ATTRIBUTE_PRIORITY = 4;
    public static final int Z7_ATTRIBUTE_STATUS = 5;
    public static final int Z7_ATTRIBUTE_ROSTER_FLAG = 6;
    public static final int Z7_ATTRIBUTE_BASE_PRESENCE = 7;
    public static final int Z7_ATTRIBUTE_EXTENDED_PRESENCE = 8;
    public static final int Z7_ATTRIBUTE_EXTENDED_PRESENCE_TEXT = 9;
}
