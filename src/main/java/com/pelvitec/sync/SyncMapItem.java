/*
 * An entry in the sync map that links a folder and item to a native key and a remote change key,
 * with local and remote change counters, state flags and a singly linked chain of pending changes.
 * Setters record which fields changed by ORing DF_ bits into dirtyFlags through markDirty.
 * queueChange adds a change after the last entry, which getChainHead finds by walking the links,
 * and isNew, isDeleted, isMoved and isFlagged read that last entry's flags. completePending walks
 * the chain against given counters, drops the covered entries and, in one mode, copies the last
 * covered entry into this item through applyChange.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import app.logging.TagLogger;
import java.io.Serializable;

public class SyncMapItem implements Serializable {
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncMapItem");
    /**
     * Single bits recording which field changed: DF_FILE for the native key, DF_MSG for the remote
     * id, and DF_FOLDER, DF_LOCAL_CNT, DF_REMOTE_CNT and DF_FLAG for the fields they name.
     */
    final static byte DF_FILE = 0x01;
    final static byte DF_MSG = 0x02;
    final static byte DF_FOLDER = 0x04;
    final static byte DF_LOCAL_CNT = 0x10;
    final static byte DF_REMOTE_CNT = 0x20;
    final static byte DF_FLAG = 0x40;

    protected int folderId;
    protected int itemId;
    protected ItemKey nativeId;
    protected ChangeKeySerializer remoteId;
    protected short remoteCounter;
    protected short localCounter;
    protected short dataType;
    protected byte dirtyFlags;
    protected short flags;

    // Next item in the chain of pending changes
    SyncMapItem pendingChange;

    public SyncMapItem(int folderId, int itemId, ItemKey nativeId, ChangeKeySerializer remoteId, short dataType) {
        this.dirtyFlags = 0;
        this.localCounter = 0;
        this.remoteCounter = 0;
        this.flags = 0;

        this.folderId = folderId;
        this.itemId = itemId;
        this.nativeId = nativeId;
        this.remoteId = remoteId;
        this.dataType = dataType;

        this.pendingChange = null;
    }

    public SyncMapItem(int folderId, int itemId, ItemKey nativeId, ChangeKeySerializer remoteId, short dataType, short localCounter, short remoteCounter, short flags) {
        this.dirtyFlags = 0;

        this.folderId = folderId;
        this.itemId = itemId;
        this.nativeId = nativeId;
        this.remoteId = remoteId;
        this.dataType = dataType;
        this.localCounter = localCounter;
        this.remoteCounter = remoteCounter;
        this.flags = flags;

        this.pendingChange = null;
    }

    @Override
    public Object clone() {
        // The copy keeps the counters and flags but starts with no dirty bits and no pending
        // chain; the nativeId and remoteId objects are shared, not copied.
        return new SyncMapItem(folderId, itemId, nativeId, remoteId, dataType, localCounter, remoteCounter, flags);
    }

    @Override
    public int hashCode() {
        // Sums the fields that equalsItem compares, so equal items hash alike; the pending chain
        // and dirtyFlags take no part. The plain sum lets folder 1 with item 2 collide with folder
        // 2 with item 1.
        return (folderId + itemId + ((nativeId == null) ? 0 : nativeId.hashCode()) + dataType + localCounter + remoteCounter + ((remoteId == null) ? 0 : remoteId.hashCode()) + flags);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        try {
            // Any object that is not a SyncMapItem makes the cast fail and gives false. A null
            // passes the cast and equalsItem returns false for it.
            result = equalsItem((SyncMapItem) obj);
        } catch (ClassCastException e) {
            //Not equal
        }
        return result;
    }

    /**
     * Two nulls count as equal and a single null as unequal; otherwise the first object's equals
     * decides.
     */
    private boolean objectsEqual(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }

        if ((obj1 == null) || (obj2 == null)) {
            return false;
        }

        return obj1.equals(obj2);
    }

    public boolean equalsItem(SyncMapItem other) {
        boolean result = true;
        if (other != null) {
            if ((folderId != other.getFolderId()) ||
                (itemId != other.getItemId()) ||
                (objectsEqual(nativeId, other.getNativeId()) == false) ||
                (dataType != other.getDataType()) ||
                (localCounter != other.getLocalCounter()) ||
                (remoteCounter != other.getRemoteCounter()) ||
                (objectsEqual(remoteId, other.getRemoteId()) == false) ||
                (flags != other.getFlags())) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    //Getters
    public int getFolderId() {
        return folderId;
    }

    // Setter
    public void setFolderId(int folderId) {
        if (folderId != this.folderId) {
            markDirty(DF_FOLDER);
        }
        this.folderId = folderId;
    }

    // Getters
    public int getItemId() {
        return itemId;
    }

    // Getters
    public ItemKey getNativeId() {
        return nativeId;
    }

    // Setter
    public void setNativeId(ItemKey nativeId) {
        // A change is seen when the new key fails matches against the old one, or when null
        // replaces a non-null key; null over null is no change. Only on a change is the key
        // stored, so a matching but distinct object is not stored.
        if (((nativeId != null) && (nativeId.matches(this.nativeId) == false)) ||
            ((nativeId == null) && (this.nativeId != null))) {
            if (log.isInfoEnabled()) {
                log.info("Native Id has changed, old Native Id " + this.nativeId + ",new Native Id " + nativeId + ",lc " + localCounter + ",rc" + remoteCounter + ",datatype " + dataType);
            }
            markDirty(DF_FILE);
            this.nativeId = nativeId;
            // The new key is pushed down the whole pending chain, and each entry applies the same
            // test and marks its own dirty bit.
            if (pendingChange != null) {
                pendingChange.setNativeId(nativeId);
            }
        }
    }

    // -------------------------------------------------------------------------------------
    // Fields management.
    // The order is such that the marker is always updated regardless of implementation pattern (Sets/Gets/Incr etc...)
    // Marker is updated at entry of API.
    // -------------------------------------------------------------------------------------


    // Getters
    public short getDataType() {
        return dataType;
    }

    /**
     * DF_LOCAL_CNT is marked on every call; the short counter wraps from 32767 to -32768.
     */
    public short incrementLocalCounter() {
        markDirty(DF_LOCAL_CNT);
        return ++this.localCounter;
    }

    // Getters
    public short getLocalCounter() {
        return localCounter;
    }

    // Setter
    public void setLocalCounter(short localCounter) {
        if (localCounter != this.localCounter) {
            markDirty(DF_LOCAL_CNT);
        }
        this.localCounter = localCounter;
    }

    // Getters
    public short getRemoteCounter() {
        return remoteCounter;
    }

    // Setter
    public void setRemoteCounter(short remoteCounter) {
        if (remoteCounter != this.remoteCounter) {
            markDirty(DF_REMOTE_CNT);
        }
        this.remoteCounter = remoteCounter;
    }

    // Getters
    public ChangeKeySerializer getRemoteId() {
        return remoteId;
    }

    /**
     * Remote id of the chain's last entry, or this item's own remote id when nothing is pending.
     */
    public ChangeKeySerializer getHeadRemoteId() {
        return getChainHead().remoteId;
    }

    // Setter
    public void setRemoteId(ChangeKeySerializer remoteId) {
        // Unlike setNativeId, the new remote id is always stored; the match test only decides
        // whether DF_MSG is marked.
        if (((remoteId != null) && (remoteId.matches(this.remoteId) == false)) ||
            ((remoteId == null) && (this.remoteId != null))) {
            markDirty(DF_MSG);
        }
        this.remoteId = remoteId;
    }

    // Getters
    public short getFlags() {
        return flags;
    }

    /**
     * True only when every bit of flag is set: with flags 0x05, hasFlag(0x04) is true and
     * hasFlag(0x06) is false, and a zero argument always gives true.
     */
    public boolean hasFlag(short flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(short flag) {
        // DF_FLAG is marked on every call, even when no bit actually changes; clearFlag does the
        // same.
        markDirty(DF_FLAG);
        flags |= flag;
    }

    public void clearFlag(short flag) {
        markDirty(DF_FLAG);
        flags &= ~flag;
    }

    /**
     * This test and the three after it read the chain's last entry, so a queued change decides the
     * answer rather than this item's own flags.
     */
    public boolean isNew() {
        return (getChainHead().flags & 1) != 0;
    }

    public boolean isDeleted() {
        return (getChainHead().flags & 4) != 0;
    }

    public boolean isMoved() {
        return (getChainHead().flags & 0x10) != 0;
    }

    public boolean needsResend() {
        return (isDeleted() || isMoved());
    }

    public boolean isFlagged() {
        return (getChainHead().flags & 0x20) != 0;
    }

    // Pending Change Utility members:

    public boolean hasPendingChange() {
        return (pendingChange != null);
    }

    //This function adds a change to a item linked list
    public Result queueChange(SyncMapItem change) {
        Result result = Result.SUCCESS;
        if (change == null) {
            throw new NullPointerException("changeItem cannot be null");
        }

        // Links the change after the current last entry; a change that already links onward brings
        // its own successors into the chain.
        SyncMapItem changeHead = getChainHead();
        changeHead.pendingChange = change;

        return result;
    }

    /**
     * This method steals the remoteId associated with the modified item
     * to facilitate the creation of the pending changes SyncItem that will be used to
     * upload modification packets. It also copies the current status
     */

    public Result applyChange(SyncMapItem modifiedItem) {
        Result result = Result.SUCCESS;
        setRemoteId(modifiedItem.remoteId);

        // Flags are zeroed first so that setFlag, which ORs bits in, leaves exactly the modified
        // item's flags: 0x05 here and 0x10 there gives 0x10, not 0x15. DF_FLAG is still marked.
        flags = 0;
        setFlag(modifiedItem.flags);

        setFolderId(modifiedItem.folderId);

        SyncMapItem oldPending = pendingChange;
        SyncMapItem newParent = (modifiedItem != pendingChange) ? modifiedItem : null;
        // The successor is taken before any links are cut, because cutting modifiedItem's link
        // first would lose it. Afterwards this item links to that former successor, which keeps
        // the rest of the chain.
        pendingChange = modifiedItem.pendingChange;

        // Detaching the former direct successor also drops every entry between it and modifiedItem
        // when modifiedItem lay further down the chain.
        if (oldPending != null) {
            oldPending.pendingChange = null;
        }

        if (newParent != null) {
            newParent.pendingChange = null;
        }

        return result;
    }

    /**
     * Follows the pending change links to the last item of the chain.
     * @return the last item of the chain, this item if there is no pending change.
     */
    public SyncMapItem getChainHead() {
        SyncMapItem changeHead = this;
        while (changeHead.pendingChange != null) {
            changeHead = changeHead.pendingChange;
        }
        return changeHead;
    }

    /**
     * The walk stops at the first entry whose local counter exceeds localCounter, or at the
     * chain's end. Example: local counters 1, 2 and 5 with localCounter 3: when applyChange is
     * false, the entry with counter 2 is copied into this item and only the entry with counter 5
     * stays pending. When applyChange is true, the entries with counters 1 and 2 are dropped
     * without copying. If every entry is covered, that second mode empties the chain and returns
     * FAILED.
     */
    protected Result completePending(short localCounter, short remoteCounter, boolean applyChange) {
        Result result = Result.SUCCESS;
        SyncMapItem pendingItem = pendingChange;
        if (pendingItem == null) {
            result = Result.FAILED;
            log.finer("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
        }
        else if (pendingItem.getLocalCounter() > localCounter || pendingItem.getRemoteCounter() > remoteCounter) {
            result = Result.FAILED;
            log.warning("Warning, pendingChangeComplete - (lcc: " + pendingItem.getLocalCounter() + ", rcc: "
                        + pendingItem.getRemoteCounter() + ") is older than first list entry (lcc: %ld, rcc: %ld) "
                        + "so nothing to complete, ignoring completion request");
        } else {
            boolean done = false;
            short minLC = pendingItem.getLocalCounter();
            SyncMapItem prevItem = this;

            while (true) {
                if (pendingItem == null
                    || (minLC <= localCounter && pendingItem.getLocalCounter() > localCounter)) {
                    // applyChange also relinks this item to the first uncovered entry, so nothing
                    // more needs unlinking here.
                    if (applyChange == false) {
                        // Apply the item reached so far to this item
                        applyChange(prevItem);
                        break; // Nothing more to do
                    }
                    done = true;
                }

                // Each entry the walk has passed is unlinked once the walk is beyond it; this item
                // itself is never unlinked.
                if (prevItem != this) {
                    // Unlink the item that has been passed
                    prevItem.pendingChange = null;
                    prevItem = null;
                }
                // In the committing mode this leaves the first uncovered entry, or null, as this
                // item's direct successor.
                pendingChange = pendingItem;

                if (done) {
                    if (pendingItem != null) {
                        result = Result.SUCCESS;
                    } else {
                        result = Result.FAILED;
                    }
                    break;
                } else {
                    minLC = pendingItem.getLocalCounter();
                    prevItem = pendingItem;
                    pendingItem = pendingItem.pendingChange;
                }
            }
        }
        return result;
    }

    public Result completeChangesUpTo(short localCounter, short remoteCounter) {
        return completePending(localCounter, remoteCounter, false);
    }

    public Result completeAndCommitChanges(short localCounter, short remoteCounter) {
        return completePending(localCounter, remoteCounter, true);
    }

    // Drops the link to the pending changes
    public Result clearPendingChanges() {
        Result result = Result.SUCCESS;
        // Only this item's link is dropped; the detached entries keep their links to one another.
        pendingChange = null;

        return result;
    }

    // Marks fields changed for future handling.
    private void markDirty(byte flag) {
        // Bits are only ever ORed in; nothing in this class clears them.
        dirtyFlags |= flag;
    }
}
