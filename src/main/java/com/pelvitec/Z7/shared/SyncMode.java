package com.pelvitec.Z7.shared;

/**
 * The syncMode type 
 */
public enum SyncMode
{
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering these constants changes both.
	 */
	PUSH,
	PULL,
	MANUAL
}
