package com.pelvitec.protocol;

import java.util.List;

/**
 * Sends the roster to the relay (packet type 15): all of it, or the changed entries.
 */
public class RosterSyncRequest extends Z7ProtocolBase {

    public RosterSyncRequest() {
        super();
    }

    public void setFullSync(boolean full) {
        put(KEY_FULL_SYNC, Boolean.valueOf(full));
    }

    public boolean isFullSync() {
        return getBoolean(KEY_FULL_SYNC, false);
    }

    public void setItems(List items) {
        put(KEY_ITEMS, items);
    }

    public List getItems() {
        return getList(KEY_ITEMS);
    }
}
