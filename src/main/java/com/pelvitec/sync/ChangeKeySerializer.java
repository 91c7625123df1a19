package com.pelvitec.sync;

import com.pelvitec.token.Result;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Special item to handle item change key serialization.
 */
public interface ChangeKeySerializer {

	/**
	 * Write this change key to the given stream.
	 * 
	 * @param output the stream to write to
	 * @return the result of the write
	 */
	Result write ( OutputStream output );

	/**
	 * Get the string name of this type.
	 * 
	 * @return the type name
	 */
	String getName ();

	/**
	 * Read this change key's value from the given stream.
	 * 
	 * @param input the stream to read from
	 * @return the result of the read
	 */
	Result read ( InputStream input );

	/**
	 * Check if this change key matches the given key.
	 * 
	 * @param key change key to compare against
	 * @return true if matching, else false
	 */
	boolean matches(ChangeKeySerializer key);
}
