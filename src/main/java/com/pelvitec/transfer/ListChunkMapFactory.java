package com.pelvitec.transfer;

/**
 * Chunk map factory implementation that is capable of returning ListChunkMap
 * instances.
 */
public class ListChunkMapFactory implements ChunkTrackerFactory {
	/**
	 * Shared instance, created when the holder class is first loaded.
	 */
	public static ListChunkMapFactory getInstance() {
		return ListChunkMapFactoryHolder.instance;
	}
	
	ListChunkMapFactory() {}

	@Override
	public ChunkTracker createTracker(int expectedAmount) {
		return new ListChunkMap(this, expectedAmount);
	}
}
