/*
 * Holds the single ListChunkMapFactory instance that its getInstance method returns.
 */
package com.pelvitec.transfer;

class ListChunkMapFactoryHolder {
	static final ListChunkMapFactory instance = new ListChunkMapFactory();

	private ListChunkMapFactoryHolder() {
	}
}
