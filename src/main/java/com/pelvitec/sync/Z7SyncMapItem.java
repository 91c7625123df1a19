package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This class represents an item the synchronization map.
 */
public class Z7SyncMapItem implements Serializable
{
    /**
     * Changing this value stops previously serialized instances from deserializing. The pending
     * chain in m_nextPendingItem is not transient, so it is serialized along with the item.
     */
    private static final long serialVersionUID = 2992687428899629197L;
    
    // Create a logger
    private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncMapItem");
    
//----------------------------------------------------------------------------------------------------------------------------
// Constants 
//----------------------------------------------------------------------------------------------------------------------------
    public static final byte NATIVE_ID_CHANGED_FLAG            = (byte) (1 << 0);
    /**
     * Each flag takes its own bit, 0 to 6, of the byte m_fieldChangedFlag, so flags can be
     * combined with OR and bit 7 stays unused. No flag exists for the item ID.
     */
    public static final byte CHANGEKEY_CHANGED_FLAG            = (byte) (1 << 1);
    public static final byte PARENT_FOLDER_ID_CHANGED_FLAG     = (byte) (1 << 2);
    public static final byte DATA_TYPE_CHANGED_FLAG            = (byte) (1 << 3);
    public static final byte LOCAL_CHANGE_COUNT_CHANGED_FLAG   = (byte) (1 << 4);
    public static final byte REMOTE_CHANGE_COUNT_CHANGED_FLAG  = (byte) (1 << 5);
    public static final byte STATE_FLAGS_CHANGED_FLAG          = (byte) (1 << 6);
    
//----------------------------------------------------------------------------------------------------------------------------
// Instance variables
//----------------------------------------------------------------------------------------------------------------------------
	protected int m_parentFolderId;
	protected int m_itemId;
	protected Z7SyncItemIdentifier m_nativeId;
	protected short m_dataType;
	protected short m_localChangeCount;
	protected short m_remoteChangeCount;
	protected Z7SyncItemChangeKey m_changeKey;
	protected short m_stateFlags;
	
	// Used to keep track of the data that has changed
	protected byte m_fieldChangedFlag;
	
	/**
	 * Next item in a singly linked pending chain, where null means no pending changes. The chain
	 * must stay acyclic, because getLatestItem walks it until it finds null. This field is left
	 * out of equals and hashCode.
	 */
	Z7SyncMapItem m_nextPendingItem;
    
//----------------------------------------------------------------------------------------------------------------------------
// Constructors 
//----------------------------------------------------------------------------------------------------------------------------
	public Z7SyncMapItem(int parentFolderId, int itemId, Z7SyncItemIdentifier nativeId,
	                      Z7SyncItemChangeKey changeKey, short dataType)
	{
		// Both constructors start with no changed-field flags and no pending chain. This one also
		// zeroes the change counts and state flags.
		m_fieldChangedFlag = 0x00;
		m_localChangeCount = 0;
		m_remoteChangeCount = 0;
		m_parentFolderId = parentFolderId;
		m_itemId = itemId;
		m_nativeId = nativeId;
		m_changeKey = changeKey;
		m_dataType = dataType;
		m_localChangeCount = 0;
		m_remoteChangeCount = 0;
		m_stateFlags = 0;
		m_nextPendingItem = null;
	}
	
	/**
	 * Values are stored exactly as given and no changed-field flags are set; clone relies on this.
	 */
	public Z7SyncMapItem(int parentFolderId, int itemId, Z7SyncItemIdentifier nativeId, Z7SyncItemChangeKey changeKey,
	                      short dataType, short localChangeCount, short remoteChangeCount, short stateFlags)
	{
		m_fieldChangedFlag = 0x00;
		m_parentFolderId = parentFolderId;
		m_itemId = itemId;
		m_nativeId = nativeId;
		m_changeKey = changeKey;
		m_dataType = dataType;
		m_localChangeCount = localChangeCount;
		m_remoteChangeCount = remoteChangeCount;
		m_stateFlags = stateFlags;
		m_nextPendingItem = null;
	}
	
	public Object clone()
	{
        // The copy shares the native ID and change key objects with this item. It starts with
        // cleared changed flags and no pending chain, so it equals this item but keeps none of its
        // change tracking.
        Z7SyncMapItem newItem = new Z7SyncMapItem(m_parentFolderId, m_itemId, m_nativeId, m_changeKey, m_dataType,
                                                    m_localChangeCount, m_remoteChangeCount, m_stateFlags);
        return newItem;
    }
   
	public int hashCode() 
	{
        // Sums exactly the fields that equals compares, so equal items always hash equally. Int
        // overflow just wraps, which does no harm to a hash.
        return m_parentFolderId + m_itemId + (m_nativeId == null ? 0 : m_nativeId.hashCode()) + m_dataType + 
                m_localChangeCount + m_remoteChangeCount + (m_changeKey == null ? 0 : m_changeKey.hashCode()) + m_stateFlags;
    }

    public boolean equals(Object other) 
    {
        boolean equals = false;
        try
        {
            // The cast makes Java call the typed overload below. A null argument passes the cast
            // and gets false there. Any other type throws ClassCastException, which is caught
            // here, so the result stays false.
            equals = this.equals((Z7SyncMapItem)other);
        }
        catch(ClassCastException cce)
        {
            // Do nothing
        }
        return equals;
    }
    
	/**
	 * Null-aware comparison: two nulls count as equal, and exactly one null counts as unequal.
	 */
	private boolean isEqual(Object o1, Object o2)
	{
	    boolean isEqual;
	    if (o1 == o2)
	    {
	        isEqual = true;
	    }
	    else
	    {
	        if (o1 != null && o2 != null)
	        {
	            isEqual = o1.equals(o2);
	        }
	        else
	        {
	            isEqual = false;
	        }
	    }
	    return isEqual;
	}
    public boolean equals(Z7SyncMapItem o)
    {
        boolean equals;
        if (o == null)
        {
            equals = false;
        }
        else
        {
            // Changed-field flags and the pending chain are not compared, so an item with pending
            // changes can equal one without them.
            equals = m_parentFolderId == o.getParentFolderId() && m_itemId == o.getItemId() && isEqual(m_nativeId, o.getNativeId()) &&
                    m_dataType == o.getDataType() && m_localChangeCount == o.getLocalChangeCount() && m_remoteChangeCount == o.getRemoteChangeCount() &&
                    isEqual(m_changeKey, o.getChangeKey()) && m_stateFlags == o.getStateFlags();
        }
        return equals;
    }   
// __________________________________________________________________________________________________________________________
//
// Get / set data members
// __________________________________________________________________________________________________________________________
//
    /**
     * Returns the parent folder ID
     * @return the parent folder ID
     */
    public int getParentFolderId()
    {
        return m_parentFolderId;
    }
    
    /**
     * Sets the parent folder ID
     * @param folderId the parent folder ID
     */
    public void setParentFolderId(int folderId)
    {
        // The flag is set only on a real change, so storing the same value leaves the flags alone.
        // Flags are never cleared here, even if a later call restores the old value.
        if (folderId != m_parentFolderId)
        {
            setFieldChangedFlag(PARENT_FOLDER_ID_CHANGED_FLAG);
        }
        m_parentFolderId = folderId;
    }
    
    /**
     * Returns the item ID
     * @return the item ID
     */
    public int getItemId()
    {
        return m_itemId;
    }
    
    /**
     * Sets the item ID
     * @param id the item ID
     */
    public void setItemId(int id)
    {
        // Item ID changes are tracked by no changed flag.
        m_itemId = id;
    }
    
    /**
     * Returns the native ID
     * @return the native ID
     */
    public Z7SyncItemIdentifier getNativeId()
    {
        return m_nativeId;
    }

    /**
     * Sets the native ID
     * @param nativeId the native ID
     */
    public void setNativeId(Z7SyncItemIdentifier nativeId)
    {
        // Null to null counts as no change. Any other difference, including null to non-null,
        // counts as a change.
        if ((nativeId != null && !nativeId.equals(m_nativeId)) || (nativeId == null && m_nativeId != null))
        {
            if (m_logger.isInfoEnabled())
            {
                m_logger.info("Native Id has changed, old Native Id " + m_nativeId + ",new Native Id " + nativeId +
                                ",lc " + m_localChangeCount + ",rc" + m_remoteChangeCount + ",datatype " + m_dataType);                
            }
            setFieldChangedFlag(NATIVE_ID_CHANGED_FLAG);
            m_nativeId = nativeId;
            
            // If this item has pending items then need to set the native ID there as well
            if (m_nextPendingItem != null)
            {
                // Recurses down the chain so every pending item gets the new native ID and its own
                // changed flag. The recursion stops early at the first pending item that already
                // holds this ID.
                m_nextPendingItem.setNativeId(nativeId);
            }
        }
    }

    /**
     * Returns the data type of this item
     * @return the data type of this item
     */
    public short getDataType()
    {
        return m_dataType;
    }
    
    /**
     * Sets the data type of this item
     * @param dataType the data type of this item
     */
    public void setDataType(short dataType)
    {
        if (dataType != m_dataType)
        {
            setFieldChangedFlag(DATA_TYPE_CHANGED_FLAG);
        }
        m_dataType = dataType;
    }
    
    /**
     * Increment and return the local change count for this item
     * The local change count indicates the number of correlated local changes to this item
     * @return the new local change count for this item
     */
    public short incrementLocalChangeCount()
    {
        // The flag is set on every call. The short wraps from 32767 to -32768.
        setFieldChangedFlag(LOCAL_CHANGE_COUNT_CHANGED_FLAG);
        return ++m_localChangeCount;
    }
    
    /**
     * Returns the local change count for this item
     * The local change count indicates the number of correlated local changes to this item
     * @return the local change count for this item
     */
    public short getLocalChangeCount()
    {
        return m_localChangeCount;
    }
    
    /**
     * Sets the local changed count for this item
     * The local change count indicates the number of correlated local changes to this item
     * @param newCount the new local change count
     */
    public void setLocalChangeCount(short newCount)
    {
        if (newCount != m_localChangeCount)
        {
            setFieldChangedFlag(LOCAL_CHANGE_COUNT_CHANGED_FLAG);
        }
        m_localChangeCount = newCount;
    }
    
    /**
     * Returns the remote change count for this item
     * The remote change count indicates the number of correlated remote changes to this item
     * @return the remote change count for this item
     */
    public short getRemoteChangeCount()
    {
        return m_remoteChangeCount;
    }

    /**
     * Sets the remote change count for this item
     * The remote change count indicates the number of correlated remote changes to this item
     * @param newCount the new remote change count for this item
     */
    public void setRemoteChangeCount(short newCount)
    {
        if (newCount != m_remoteChangeCount)
        {
            setFieldChangedFlag(REMOTE_CHANGE_COUNT_CHANGED_FLAG);
        }
        m_remoteChangeCount = newCount;
    }
    
    /**
     * Returns the change key for this item
     * @return the change key for this item
     */
    public Z7SyncItemChangeKey getChangeKey()
    {
        return m_changeKey;
    }
    
    /**
     * Returns the latest change key for this item.
     * This may be the latest pending change key
     * @return The latest change key for this item
     */
    public Z7SyncItemChangeKey getLatestChangeKey()
    {
        // Walks the whole pending chain. When there are no pending items, it returns this item's
        // own key.
        return getLatestItem().m_changeKey;
    }
    
    /**
     * Sets the change key for this item
     * @param changeKey the change key for this item
     */
    public void setChangeKey(Z7SyncItemChangeKey changeKey)
    {
        // Uses the same null-aware test as setNativeId, but unlike that method, the key is not
        // pushed down to the pending items.
        if (((changeKey != null && !changeKey.equals(m_changeKey)) || (changeKey == null && m_changeKey != null)))
        {
            setFieldChangedFlag(CHANGEKEY_CHANGED_FLAG);
        }
        m_changeKey = changeKey;
    }
    
    /**
     * Returns the state flags for this item
     * @return the state flags for this item
     */
    public short getStateFlags()
    {
        return m_stateFlags;
    }

    /**
     * Returns true if the specified flags are set on this item
     * @param flags the flags to check
     * @return true if the flags are set on this item
     */
    public boolean areStateFlagsSet(short flags)
    {
        // True only if every bit in flags is set. A zero mask always returns true.
        return (m_stateFlags & (short)flags) == flags;
    }

    /**
     * Adds the specified flags to the state flags for this item
     * @param addFlags the flags to add
     */
    public void addStateFlags(short addFlags)
    {
        // The changed flag is set even when no state bit actually changes.
        setFieldChangedFlag(STATE_FLAGS_CHANGED_FLAG);
        m_stateFlags |= (short)addFlags;
    }
    
    /**
     * Clears the specified state flags for this item
     * @param clearFlags the flags to clear for this item
     */
    public void clearStateFlags(short clearFlags)
    {
        setFieldChangedFlag(STATE_FLAGS_CHANGED_FLAG);
        // For example, state 0x25 with clearFlags 0x04 gives 0x21.
        m_stateFlags &= (short)(~clearFlags);
    }
    
    /**
     * Returns true if this item is flagged to be added
     * @return true if this item is flagged to be added
     */
    public boolean isAdded()
    {
        // Added state bit
        return (getLatestItem().m_stateFlags & 1) != 0;
    }
    
    /**
     * Returns true if this item is flagged to be deleted
     * @return true if this item is flagged to be deleted
     */
    public boolean isDeleted()
    {
        // Deleted state bit
        return (getLatestItem().m_stateFlags & 4) != 0;
    }
    
    /**
     * Returns true if this item is flagged to be pruned
     * @return true if this item is flagged to be pruned
     */
    public boolean isPruned()
    {
        // Pruned state bit
        return (getLatestItem().m_stateFlags & 0x10) != 0;
    }
    
    /**
     * Returns true if this item has been removed (deleted or pruned)
     * @return true if this item has been removed
     */
    public boolean isRemoved()
    {
        // Both checks read the latest pending item rather than this item, so the result reflects
        // the newest queued state. Each call walks the chain twice.
        return isDeleted() || isPruned();
    }
    
    /**
     * Returns true if this item is queued for processing
     * @return true if this item is queued for processing
     */
    public boolean isQueued()
    {
        // Queued state bit
        return (getLatestItem().m_stateFlags & 0x20) != 0;
    }
 
// __________________________________________________________________________________________________________________________
//
// Pending item methods
// __________________________________________________________________________________________________________________________
//
    /**
     * Returns true if this item has pending changes
     * @return true if this item has pending changes
     */
    public boolean hasPendingChanges()
    {
        return m_nextPendingItem != null;
    }
    
    /**
     * Adds the specified item as a pending item
     * @param changeItem the item to adds as a pending item
     * @return the result of the operation
     */
    public Z7Result addPendingChange(Z7SyncMapItem changeItem)
    {
        if (changeItem == null)
        {
            throw new NullPointerException("changeItem cannot be null");
        }
        
        // Appends at the tail of the chain. If changeItem carries its own chain, that whole chain
        // is attached too. changeItem must not already be in this chain, or the chain becomes a
        // cycle and getLatestItem never returns.
        Z7SyncMapItem lastItem = getLatestItem();
        
        // Append the change item to the last item
        lastItem.m_nextPendingItem = changeItem;

        return Z7Result.Z7_OK;
    }
    
    /**
     * Replaces the current attributes of this item with those of the pending item and makes the pending item the current item
     * @param pendingItem pending item
     * @return the result of the operation
     */
    public Z7Result updateFromPending(Z7SyncMapItem pendingItem)
    {
        // We always copy the change key
        setChangeKey(pendingItem.m_changeKey);

        // Copy state flags
        m_stateFlags = 0;
        // addStateFlags always sets STATE_FLAGS_CHANGED_FLAG, so that flag is set even when the
        // copied flags equal the old ones. The native ID, data type and change counts are not
        // copied.
        addStateFlags(pendingItem.m_stateFlags);

        // Copy the parent folder ID
        setParentFolderId(pendingItem.m_parentFolderId);

        // Swap the pending items as this pending item is now the primary, i.e. makes the pending item the current item
        Z7SyncMapItem tmpItem = m_nextPendingItem;
        // Kept so its link can be cut below when pendingItem sits deeper in the chain than the
        // first pending item.
        Z7SyncMapItem item = pendingItem != m_nextPendingItem ? pendingItem : null;
        // pendingItem's successor must be read before the links below are cleared. When
        // pendingItem is the first pending item, clearing tmpItem first would lose the successor.
        m_nextPendingItem = pendingItem.m_nextPendingItem;

        // Clear the pending change items. The successor keeps the rest of the chain, so
        // this→A→B→C with pendingItem A leaves this→B→C.
        if (tmpItem != null)
        {
            tmpItem.m_nextPendingItem = null;
        }
        if (item != null)
        {
            item.m_nextPendingItem = null;
        }
        
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the latest item pointed to by this item if this item has pending changes
     * @return the latest item pointed to by this item if this item has pending changes
     */
    public Z7SyncMapItem getLatestItem()
    {
        // Returns this item when it has no pending items.
        Z7SyncMapItem curItem = this;
        while (curItem.m_nextPendingItem != null)
        {
            curItem = curItem.m_nextPendingItem;
        }
        return curItem;
    }

    /**
     * This method marks the pending item with the specified change counts as complete
     * @param localChangeCount the local changed count on the changed has become complete
     * @param remoteChangeCount the remote changed count on the changed has become complete
     * @param remove true to remove the item being marked, or false to leave it
     * @return the result of the operation
     */
    protected Z7Result processChangeCompletion(short localChangeCount, short remoteChangeCount, boolean remove)
    {
        // Walks the pending items in chain order and drops each one whose local change count is at
        // or below localChangeCount. Example: with this→A(1)→B(2)→C(3) and localChangeCount 2, A
        // and B are unlinked, leaving this→C. When remove is false, this item also takes B's
        // change key, state flags and parent folder ID. When remove is true, B's values are
        // discarded.
        Z7Result rc = Z7Result.Z7_OK;
        Z7SyncMapItem prevItem = this;
        
        Z7SyncMapItem curItem = m_nextPendingItem;
        if (curItem == null)
        {
            m_logger.trace("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
            rc = Z7Result.Z7_E_NOT_FOUND;
        }
        else if (curItem.getLocalChangeCount() > localChangeCount || curItem.getRemoteChangeCount() > remoteChangeCount)
        {
            m_logger.warn("Warning, pendingChangeComplete - (lcc: " + curItem.getLocalChangeCount() + ", rcc: " + curItem.getRemoteChangeCount() + ") is older than first list entry (lcc: %ld, rcc: %ld) so nothing to complete, ignoring completion request");
            rc = Z7Result.Z7_E_NOT_FOUND;
        }
        else
        {
            // Remove all pending items up to and including the specified item
            Z7SyncMapItem tmpChangeItem = null;
            // The guard above ensures the first item is at or below the target, so the first
            // iteration never stops. Only that first item is checked against remoteChangeCount;
            // the walk compares local counts only.
            short prevLocalChangeCount = curItem.getLocalChangeCount();
            boolean done = false;
            while (!done)
            {
                // If we are currently on a new local change count and it is greater than the desired value,
                // stop so this item is set to m_nextPendingItem
                if (curItem == null || (prevLocalChangeCount <= localChangeCount && curItem.getLocalChangeCount() > localChangeCount))
                {
                    // When remove is false, the loop breaks before unlinking the last completed
                    // item, so updateFromPending can adopt it. m_nextPendingItem already points at
                    // that item.
                    if (!remove)
                    {
                        break;
                    }
                    done = true;
                }

                // Clear the next pending item
                if (prevItem != this)
                {
                    // Unlinks each passed item, so dropped items no longer hold references into
                    // the rest of the chain.
                    prevItem.m_nextPendingItem = null;
                    prevItem = null;
                }
                
                // Set the next pending entry
                m_nextPendingItem = curItem;
                
                // Update pending item
                if (done)
                {
                    // When remove is true and every pending item was at or below the target, the
                    // chain ends empty and the result is still Z7_E_NOT_FOUND.
                    if (curItem == null)
                    {
                        rc = Z7Result.Z7_E_NOT_FOUND;
                    }
                }
                else
                {
                    prevItem = curItem;
                    prevLocalChangeCount = curItem.getLocalChangeCount();
                    tmpChangeItem = curItem.m_nextPendingItem;
                    curItem = tmpChangeItem;
                }
            }
            // Here prevItem is the last item at or below the target and is also m_nextPendingItem,
            // so updateFromPending relinks this item to that item's successor.
            if (!remove)
            {
                // Setup the current tree object based on the pending item
                updateFromPending(prevItem);                
            }
        }
        return rc;
    }

    /**
     * Marks the pending item with the specified local and remote change counts as complete
     * @param localChangeCount the change is complete on the local device
     * @param remoteChangeCount the change is complete on the remote device
     * @return the result of the operation
     */
    public Z7Result pendingChangeComplete(short localChangeCount, short remoteChangeCount)
    {
        // Adopts the values of the last completed pending item into this item.
        return processChangeCompletion(localChangeCount, remoteChangeCount, false);
    }

    /**
     * Removes and destroys the pending item with the specified local and remote change counts as complete
     * @param localChangeCount the change is complete on the local device
     * @param remoteChangeCount the change is complete on the remote device
     * @return the result of the operation
     */
    public Z7Result removePendingChange(short localChangeCount, short remoteChangeCount)
    {
        // Drops the completed pending items without copying any of their values into this item.
        Z7Result rc = processChangeCompletion(localChangeCount, remoteChangeCount, true);
        return rc;
    }

    /**
     * Removes all pending items from this item
     * @return the result of the operation
     */
    public Z7Result removePendingChanges()
    {
        // Drop all pending items
        m_nextPendingItem = null;
        
        // Only detaches the chain from this item. Links between the pending items themselves are
        // left as they were.
        return Z7Result.Z7_OK;
    }
    
    /**
     * Sets the changed flag on this entry
     * @param field the field that has changed
     */
    private void setFieldChangedFlag(byte field)
    {
        // Bits accumulate until clearFieldChangedFlags, and no other method clears them.
        m_fieldChangedFlag |= field;
    }
    
    /**
     * Returns true if the specified field has changed
     * @param field the field to check
     * @return true if the field has changed
     */
    public boolean isFieldChanged(byte field)
    {
        // With a mask of several flags, this returns true if any one of them is set.
        // areStateFlagsSet, by contrast, requires all of them.
        return (m_fieldChangedFlag & field) != 0;
    }
    
    /**
     * Clears the changed field flags on this entry
     */
    public void clearFieldChangedFlags()
    {
        m_fieldChangedFlag = (byte) 0;
    }
}
