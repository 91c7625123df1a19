package com.pelvitec.messaging;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The relay's roster update (packet 15): the whole roster, or the changed entries.
 */
public class RosterUpdateRequest extends FeedEntry {

    public RosterUpdateRequest(FeedEntry entry) {
        super(entry);
    }

    /** The roster entries (maps); none gives an empty list. */
    public List getEntries() {
        List entries = getList(Z7ProtocolBase.KEY_ENTRIES);
        return entries != null ? entries : new ArrayList();
    }

    public boolean isFullUpdate() {
        return getBoolean(Z7ProtocolBase.KEY_FULL_UPDATE, false);
    }
}
