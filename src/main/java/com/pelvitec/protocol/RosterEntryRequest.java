package com.pelvitec.protocol;

import com.pelvitec.util.FeedEntry;

/**
 * Asks the relay to add or change one roster entry (packet type 19).
 */
public class RosterEntryRequest extends Z7ProtocolBase {

    public RosterEntryRequest() {
        super();
    }

    public void setEntry(Z7ProtocolBase entry) {
        put(KEY_ENTRY, entry);
    }

    public Z7ProtocolBase getEntry() {
        Object v = get(KEY_ENTRY);
        return v instanceof Z7ProtocolBase ? (Z7ProtocolBase) v : v == null ? null : new Z7ProtocolBase((FeedEntry) v);
    }
}
