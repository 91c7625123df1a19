package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * The relay's report of the state of the account's IM gateway (the network it connects to).
 */
public class GatewayStatusNotification extends FeedEntry {

    public GatewayStatusNotification(FeedEntry entry) {
        super(entry);
    }

    public int getStatus() {
        return getInt(Z7ProtocolBase.KEY_GATEWAY, 0);
    }
}
