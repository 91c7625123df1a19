package com.pelvitec.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Consists of two lists, one for keys and one for values, that is kept in sync via
 * internal lookups.
 * 
 */
class ListChunkMap implements ChunkTracker {
	final ListChunkMapFactory factory;
	/**
	 * List of chunks in this map.
	 */
	List chunks;
	/**
	 * List of the chunks' states in the chunk map, captured in matching ordering and size
	 * to the <code>chunks</code> list.
	 */
	List states;
	
	public ListChunkMap(ListChunkMapFactory factory, int expectedChunks) {
		this.factory = factory;
		chunks = new ArrayList(expectedChunks);
		states = new ArrayList(expectedChunks);
	}
	
	@Override
	public Collection pendingChunks() {
		// Live list in insertion order, so chunks are handed out in the order they were added.
		return chunks;
	}
	
	@Override
	public void reset() {
		chunks.clear();
		states.clear();
	}
	
	@Override
	public Boolean isDone(Chunk chunk) {
		// A chunk not in the list counts as done.
		return (chunks.indexOf(chunk) >= 0) ? (Boolean) states.get(chunks.indexOf(chunk)) : Boolean.TRUE;
	}
	
	@Override
	public void setPending(Chunk chunk, Boolean pending) {
		// Adds new chunks at the end or updates the state in place, keeping both lists the same
		// length.
		int index = chunks.indexOf(chunk);
		if (index == -1) {
			chunks.add(chunk);
			states.add(pending);
		}
		else {
			states.set(index, pending);
		}
	}
	
	/**
	 * Removes from both lists at the same index; an absent chunk yields FALSE.
	 */
	@Override
	public Boolean isPending(Chunk chunk) {
		Boolean result = Boolean.FALSE;
		
		int offs = chunks.indexOf(chunk);
		if (offs >= 0) {
			chunks.remove(offs);
			result = (Boolean) states.remove(offs);
		}
		
		return result;
	}
	
	@Override
	public int count() {
		return chunks.size();
	}
}
