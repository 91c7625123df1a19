package com.pelvitec.Z7.common.contact;

import java.util.HashMap;

/**
 * Contains all IM protocols the Android contact provider allows for storing.
 */
public class ImProtocolNames {

    private ImProtocolNames() {
    }

    /**
     * Keys are autoboxed Integers that match the Im.PROTOCOL_* values, so lookups must pass an int
     * or Integer.
     */
    public static final HashMap protocolNames = new HashMap();

    static {
	protocolNames.put(0, "aim");
	protocolNames.put(1, "msn");
	protocolNames.put(2, "yahoo");
	protocolNames.put(3, "skype");
	protocolNames.put(4, "qq");
	protocolNames.put(5, "gtalk");
	protocolNames.put(6, "icq");
	protocolNames.put(7, "jabber");
	protocolNames.put(8, "netmeeting");
    }
}
