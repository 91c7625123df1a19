package com.pelvitec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.token.Result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * The sync map rules the content handler rests on: a remote add and a remote prune of an item,
 * pass tracking, and the data store change count kept through the store.
 */
public class SyncMapTest {

    /** Keeps the map's records in memory, as the account's data store does in its map table. */
    static class MemoryStore implements SyncStore {
        final Map<Integer, SyncMapItem> items = new HashMap<>();
        int changeCount;

        public Result lookupItem(int itemId, SyncMapItem[] itemRecord) {
            itemRecord[0] = items.get(itemId);
            return itemRecord[0] == null ? Result.NOT_FOUND : Result.OK;
        }
        public Result lookupItem(ItemKey itemKey, SyncMapItem[] itemRecord) {
            for (SyncMapItem item : items.values()) {
                if (item.getNativeId() != null && item.getNativeId().matches(itemKey)) {
                    itemRecord[0] = item;
                    return Result.OK;
                }
            }
            return Result.NOT_FOUND;
        }
        public Result lookupItem(String stringKey, SyncMapItem[] itemRecord) { return Result.NOT_FOUND; }
        public Result storeItem(SyncMapItem item) { items.put(item.getItemId(), item); return Result.OK; }
        public Result updateItem(SyncMapItem itemRecord) { items.put(itemRecord.getItemId(), itemRecord); return Result.OK; }
        public Result getItemResult(int itemId) { return items.containsKey(itemId) ? Result.OK : Result.NOT_FOUND; }
        public Result getItemById(int count) { changeCount = count; return Result.OK; }
        public int getRevision() { return 0; }
        public Iterator iterateItems() { return items.values().iterator(); }
        public Result commitChanges() { changeCount++; return Result.OK; }
        public int getItemCount() { return changeCount; }
        public boolean isReadOnly() { return false; }
        public Result flushChanges() { items.clear(); return Result.OK; }
    }

    /** A native item id, as the stores' item identifiers are. */
    static class Key extends ItemKey {
        final String id;
        Key(String id) { this.id = id; }
        public short getType() { return 2; }
        public String getKey() { return id; }
        public Result read(java.io.InputStream input) { return Result.OK; }
        public boolean matches(ItemKey key) { return key != null && id.equals(key.getKey()); }
        public Object clone() { return new Key(id); }
    }

    static SyncMap newMap(MemoryStore store, short handlerType) {
        SyncServiceInfo info = new SyncServiceInfo(null, null, (byte) 0, null, null, null, store) {
            public SyncMap createTask() {
                return new SyncMap((short) 0, this, true, true);
            }
        };
        return new SyncMap(handlerType, info, true, true);
    }

    @Test
    public void remoteAddThenRemotePruneMarksTheItemPruned() {
        MemoryStore store = new MemoryStore();
        SyncMap map = newMap(store, SyncDefaults.ZERO);
        ItemKey nativeId = new Key("42");

        assertEquals(Result.OK, map.updateItem(7, 5, nativeId, new ContactKey(3L), (short) 2, (short) 4, false));
        SyncMapItem added = map.findItem(5);
        assertEquals(4, added.getRemoteCounter());
        assertTrue(added.isNew());
        assertFalse(added.isMoved());
        assertEquals(5, map.findItemByKey(nativeId).getItemId());

        // A remote prune (update type 6) goes through removeRemoteItemById: the record is marked
        // removed in place, its change key dropped and the server count taken over.
        assertEquals(Result.OK, map.removeRemoteItemById(5, (short) 6));
        SyncMapItem pruned = map.findItem(5);
        assertTrue(pruned.isMoved());
        assertTrue(pruned.needsResend());
        assertNull(pruned.getRemoteId());
        assertEquals(6, pruned.getRemoteCounter());

        assertEquals(Result.NOT_FOUND, map.removeRemoteItemById(99, (short) 1));
    }

    @Test
    public void passTrackingAndDataStoreChangeCount() {
        MemoryStore store = new MemoryStore();
        SyncMap map = newMap(store, SyncDefaults.ZERO);
        map.beginPass();
        map.updateItem(0, 9, new Key("1"), null, (short) 2, (short) 1, false);
        assertTrue(map.isProcessedThisPass(9));
        map.beginPass();
        assertFalse(map.isProcessedThisPass(9));

        // The package reads the server's data store version through getItemCount and stores a new
        // one through getItemAt; a client map's flush clears the records but commits nothing.
        map.getItemAt(12);
        assertEquals(12, map.getItemCount());
        assertEquals(Result.OK, map.flush());
        assertNull(map.findItem(9));
        assertEquals(12, map.getItemCount());

        SyncMap serverMap = newMap(store, SyncDefaults.ONE);
        serverMap.flush();
        assertEquals(13, serverMap.getItemCount());
    }

    @Test
    public void confirmingTheFirstLocalChangeKeepsTheLaterQueuedChanges() {
        MemoryStore store = new MemoryStore();
        SyncMap map = newMap(store, SyncDefaults.ZERO);
        ItemKey nativeId = new Key("42");
        map.updateItem(7, 5, nativeId, new ContactKey(3L), (short) 2, (short) 4, false);

        // Three local edits queue three pending changes with local counts 1, 2 and 3.
        map.addItem(7, 5, nativeId, new ContactKey(10L));
        map.addItem(7, 5, nativeId, new ContactKey(11L));
        map.addItem(7, 5, nativeId, new ContactKey(12L));

        // The server confirms only the first edit; the two later ones must stay queued.
        assertEquals(Result.OK, map.confirmChange(5, (short) 1, (short) 4));
        SyncMapItem item = map.findItem(5);
        assertTrue(new ContactKey(10L).matches(item.getRemoteId()));
        assertEquals(3, item.getChainHead().getLocalCounter());
        assertTrue(new ContactKey(12L).matches(item.getHeadRemoteId()));
    }
}
