package com.pelvitec.transfer;

/**
 * Factory for chunker instances.
 */
public interface ChunkerFactory {
	/**
	 * Creates a chunker whose tracker comes from the given factory.
	 */
	public Chunker createChunker(ChunkTrackerFactory factory);
}
