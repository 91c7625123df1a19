package com.pelvitec.sync;

import com.pelvitec.token.Result;

import java.io.InputStream;

/**
 * Basic item key, identifier for every store data item.
 */
public abstract class ItemKey {
	/**
	 * Get the type for this key.
	 * 
	 * @return the key type
	 */
	public abstract short getType();

	/**
	 * Get a string key representing the value of this key.
	 * 
	 * @return string form of the key
	 */
	public abstract String getKey();

	/**
	 * Read this key's value from the given stream.
	 * 
	 * @param input
	 *            the stream to read from
	 * @return the result of the read
	 */
	public abstract Result read(InputStream input);

	/**
	 * Check if this item matches the item represented by the given key.
	 * 
	 * @param key
	 *            the key to compare against
	 * @return true if matching, else false
	 */
	public abstract boolean matches(ItemKey key);

	/**
	 * Clones the key to create a copy of this instance.
	 * 
	 * @return a clone of this key
	 */
	@Override
	public abstract Object clone();
}
