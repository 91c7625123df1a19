package com.pelvitec.Z7.common;

/**
 * Attribute ids of an IM roster entry (presence object and list, active flag, priority, status,
 * roster flag, base and extended presence). They sit in the entry's map beside the protocol
 * fields (Z7ProtocolBase.KEY_*), so their keys lie outside that range.
 */
public final class Z7AttributeIds
{
    private Z7AttributeIds() { }

    public static final int Z7_ATTRIBUTE_PRESENCE_OBJECT = 4001;
    public static final int Z7_ATTRIBUTE_PRESENCE_LIST = 4002;
    public static final int Z7_ATTRIBUTE_ACTIVE = 4003;
    public static final int Z7_ATTRIBUTE_PRIORITY = 4004;
    public static final int Z7_ATTRIBUTE_STATUS = 4005;
    public static final int Z7_ATTRIBUTE_ROSTER_FLAG = 4006;
    public static final int Z7_ATTRIBUTE_BASE_PRESENCE = 4007;
    public static final int Z7_ATTRIBUTE_EXTENDED_PRESENCE = 4008;
    public static final int Z7_ATTRIBUTE_EXTENDED_PRESENCE_TEXT = 4009;
}
