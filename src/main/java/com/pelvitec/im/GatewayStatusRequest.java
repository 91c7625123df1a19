package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * Tells the relay the state of the account's IM gateway as the device sees it.
 */
public class GatewayStatusRequest extends FeedEntry {

    public GatewayStatusRequest() {
        super();
    }

    public void setStatus(int status) {
        put(Z7ProtocolBase.KEY_GATEWAY, Integer.valueOf(status));
    }

    public int getStatus() {
        return getInt(Z7ProtocolBase.KEY_GATEWAY, 0);
    }
}
