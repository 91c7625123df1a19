/*
 * Tracks chunks in a HashMap from Chunk to a Boolean flag. pendingChunks returns the live key set,
 * so a later removal also shrinks any collection returned earlier.
 */
package com.pelvitec.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Internal implementation of chunk map based on HashMap.
 */
class MapChunkMap implements ChunkTracker {
	final MapChunkMapFactory factory;
	HashMap chunks;
	
	public MapChunkMap(MapChunkMapFactory factory, int expectedChunks) {
		this.factory = factory;
		chunks = new HashMap(expectedChunks);
	}

	@Override
	public Collection pendingChunks() {
		return keySet();
	}
	
	public Set keySet() {
		return chunks.keySet();
	}

	@Override
	public void reset() {
		chunks.clear();
	}

	@Override
	public Boolean isDone(Chunk chunk) {
		// Returns null, not false, for a chunk that was never added or was already removed.
		return (Boolean) chunks.get(chunk);
	}

	@Override
	public void setPending(Chunk chunk, Boolean pending) {
		chunks.put(chunk, pending);
	}

	@Override
	public Boolean isPending(Chunk chunk) {
		// Removes the chunk and returns its stored flag, or null when it was absent.
		return (Boolean) chunks.remove(chunk);
	}

	@Override
	public int count() {
		return chunks.size();
	}
}
