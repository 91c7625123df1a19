package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;

/**
 * The device's answer to an IM request of the relay; it carries a failure when the request could
 * not be applied.
 */
public class ImResponse extends FeedEntry {

    public ImResponse() {
        super();
    }

    public ImResponse(FeedEntry entry) {
        super(entry);
    }

    public void setFailure(Failure failure) {
        put(Z7ProtocolBase.KEY_FAILURE, failure);
    }

    public Failure getFailure() {
        return getFailure(Z7ProtocolBase.KEY_FAILURE);
    }

    public boolean isFailed() {
        return getFailure() != null;
    }
}
