package com.pelvitec.sync;

import com.pelvitec.token.Result;

import java.util.Iterator;

/**
 * Basic interface for sync store implementation.
 */
public interface SyncStore {

	/**
	 * Lookup an item in the store.
	 * 
	 * @param itemId
	 *            the iid of the item
	 * @param itemRecord
	 *            array to put record into
	 * @return the result of the lookup
	 */
	Result lookupItem ( int itemId, SyncMapItem[] itemRecord );

	/**
	 * Lookup an item in the store.
	 * 
	 * @param itemKey
	 *            ItemKey of the item
	 * @param itemRecord
	 *            array to put record into
	 * @return the result of the lookup
	 */
	Result lookupItem ( ItemKey itemKey, SyncMapItem[] itemRecord );

	/**
	 * Lookup an item in the store.
	 * 
	 * @param stringKey
	 *            string form of item key
	 * @param itemRecord
	 *            array to put record into
	 * @return the result of the lookup
	 */
	Result lookupItem ( String stringKey, SyncMapItem[] itemRecord );

	/**
	 * Add the given item to the store.
	 * 
	 * @param item
	 *            the item to add
	 * @return the result
	 */
	Result storeItem ( SyncMapItem item );

	/**
	 * Update the given item in the store.
	 * 
	 * @param itemRecord
	 *            the item to update
	 * @return the result
	 */
	Result updateItem ( SyncMapItem itemRecord );

	/**
	 * Get the result of the latest action on the given item.
	 * 
	 * @param itemId
	 *            the iid of the item
	 * @return the result of the latest action
	 */
	Result getItemResult ( int itemId );

	/**
	 * Get a handle to the item with the given iid.
	 * 
	 * @param itemId
	 *            the iid of the item
	 * @return the item
	 */
	Result getItemById ( int itemId );

	/**
	 * Get the current store revision.
	 * 
	 * @return the store revision
	 */
	int getRevision ();

	/**
	 * Iterate through all the items in the store.
	 * 
	 * @return the iterator
	 */
	Iterator iterateItems ();

	/**
	 * Commit any changes the store has made to persistent storage.
	 * 
	 * @return the status of the commit
	 */
	Result commitChanges ();

	/**
	 * Get the number of items currently in the store.
	 * 
	 * @return the item count
	 */
	int getItemCount ();

	/**
	 * Check whether the store is read-only.
	 * 
	 * @return true if read-only, else false
	 */
	boolean isReadOnly ();

	/**
	 * Forces buffered changes to be written to storage.
	 * 
	 * @return the status of the flush
	 */
	Result flushChanges ();
}
