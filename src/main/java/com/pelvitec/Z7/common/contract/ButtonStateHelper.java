package com.pelvitec.Z7.common.contract;

/**
 * The IM provider of an account's ISP, as the account broadcasts report it: its key (the ISP name)
 * and its type, the Contacts Im protocol code of the network (-1 for a network Contacts does not
 * know, such as the operator's own "mylife" service).
 */
public class ButtonStateHelper
{
    public final int ispType;
    public final String key;

    private ButtonStateHelper(int ispType, String key)
    {
        this.ispType = ispType;
        this.key = key;
    }

    public static ButtonStateHelper forIsp(String isp)
    {
        ProtocolType type = ProtocolType.lookup(isp);
        return new ButtonStateHelper(type != null ? type.typeCode : -1, isp);
    }
}
