package com.pelvitec.sync;

/**
 * Key of a folder (key type 1). A valid folder identifier names one of the predefined folders,
 * which the sync context resolves itself instead of the sync map.
 */
public abstract class ItemIdentifier extends ItemKey {

	@Override
	public short getType() {
		return 1;
	}

	/**
	 * True for a predefined folder, which the context manages.
	 */
	public abstract boolean isValid();
}
