package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * The relay's change of the account owner's own IM profile (nickname...).
 */
public class OwnerUpdateRequest extends FeedEntry {

    public OwnerUpdateRequest(FeedEntry entry) {
        super(entry);
    }

    /** The owner's profile; an empty one when the request carries none. */
    public Z7ProtocolBase getOwner() {
        FeedEntry owner = getFeedEntry(Z7ProtocolBase.KEY_OWNER);
        return owner == null ? new Z7ProtocolBase() : new Z7ProtocolBase(owner);
    }
}
