/*
 * Holds the single MapChunkMapFactory that getInstance returns.
 */
package com.pelvitec.transfer;

class MapChunkMapFactoryHolder {
	static final MapChunkMapFactory instance = new MapChunkMapFactory();

	private MapChunkMapFactoryHolder() {
	}
}
