package com.pelvitec.Z7.service.eas.keymap;

import com.pelvitec.eas.model.SyncItem;

/**
 * Two-way lookup between server keys, integer local keys and guids. Local key 0 stands for "none".
 */
public interface KeyMapper {

	/**
	 * Gets the client key for the specified server key. If no such key exists,
	 * then 0 is returned.
	 */
	Integer getLocalKeyForServerKey(String serverKey);

	/**
	 * Gets the client key for the specified guid. If no such key exists,
	 * then 0 is returned.
	 */
	Integer getLocalKeyForGuid(String guid);

	/**
	 * Gets the server key for the specified client key. If no such key exists,
	 * then null is returned.
	 */
	String getServerKeyForLocalKey(Integer localKey);

	/**
	 * Gets the guid for the specified client key. If no such key exists,
	 * then null is returned.
	 */
	String getGuidForLocalKey(Integer localKey);
	/**
	 * Looks for a client key for the server key on the specified item. If there
	 * isn't one already in the DB, then the key is generated, stored and
	 * returned.
	 */
	Integer getOrCreateLocalKey(SyncItem item);

	/**
	 * Replaces the old server key in the DB with the new key and guid.
	 */
	boolean updateByServerKey(String oldKey, String newKey, String guid);

	/**
	 * Finds the mapping by local key and writes the given server key and guid. Returns true if any
	 * row changed.
	 */
	boolean updateByLocalKey(String newKey, Integer local_key, String guid);

	/**
	 * Always insert the specified keys into the database.
	 */
	void storeKeyMapping(String serverKey, Integer localKey, String guid);

	/**
	 * Removes the mapping whose local key equals the argument.
	 */
	void deleteByLocalKey(Integer guid);

	void deleteAll();

	void deleteByServerKey(String serverKey);

	/**
	 * Returns true if the DB contains the specified scrver key.
	 */
	boolean containsServerKey(String serverKey);


}
