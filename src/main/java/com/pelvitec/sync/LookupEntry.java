package com.pelvitec.sync;

/**
 * Result slot of a store lookup: the server's sync id of an item and the store's own id for it.
 */
public class LookupEntry {
    public final String syncId;
    public final ItemKey itemId;

    public LookupEntry(String syncId, ItemKey itemId) {
        this.syncId = syncId;
        this.itemId = itemId;
    }
}
