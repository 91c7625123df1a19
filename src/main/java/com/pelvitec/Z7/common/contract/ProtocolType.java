package com.pelvitec.Z7.common.contract;

import android.provider.ContactsContract.CommonDataKinds.Im;

/**
 * IM networks of the accounts, with the Contacts Im protocol code they are stored under. Networks
 * that Contacts does not know are stored as custom protocols under their custom name.
 */
public enum ProtocolType
{
    AIM("aim", Im.PROTOCOL_AIM, null),
    AOL("aol", Im.PROTOCOL_AIM, null),
    MSN("msn", Im.PROTOCOL_MSN, null),
    YAHOO("yahoo", Im.PROTOCOL_YAHOO, null),
    GTALK("gtalk", Im.PROTOCOL_GOOGLE_TALK, null),
    GMAIL("gmail", Im.PROTOCOL_GOOGLE_TALK, null),
    ICQ("icq", Im.PROTOCOL_ICQ, null),
    JABBER("jabber", Im.PROTOCOL_JABBER, null),
    FACEBOOK("facebook", Im.PROTOCOL_CUSTOM, "Facebook"),
    MYSPACE("myspace", Im.PROTOCOL_CUSTOM, "MySpace");

    private final String protocol;
    /** Contacts Im protocol code; -1 (custom) for networks Contacts does not know. */
    public final int typeCode;
    /** The custom protocol name, for custom networks only. */
    public final String customName;

    ProtocolType(String protocol, int typeCode, String customName)
    {
        this.protocol = protocol;
        this.typeCode = typeCode;
        this.customName = customName;
    }

    /**
     * @return the network of the account protocol name, ignoring case, or null.
     */
    public static ProtocolType lookup(String protocol)
    {
        for (ProtocolType type : values())
        {
            if (type.protocol.equalsIgnoreCase(protocol))
            {
                return type;
            }
        }
        return null;
    }
}
