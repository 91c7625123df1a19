package com.pelvitec.transfer;

/**
 * Chunk map factory that creates basic HashMap trackers based on Chunk keys.
 */
public class MapChunkMapFactory implements ChunkTrackerFactory {
	/**
	 * Shared instance, created when the holder class is first loaded.
	 */
	public static MapChunkMapFactory getInstance() {
		return MapChunkMapFactoryHolder.instance;
	}
	
	MapChunkMapFactory() {}

	@Override
	public ChunkTracker createTracker(int expectedAmount) {
		return new MapChunkMap(this, expectedAmount);
	}
}
