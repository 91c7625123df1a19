package com.pelvitec.transfer;

/**
 * General purpose file chunker factory for creating file to file chunker
 * instances.
 */
public class FileChunkerFactory implements ChunkerFactory {
	/**
	 * Shared instance, created when the holder class is first loaded.
	 */
	public static FileChunkerFactory getInstance() {
		return FileChunkerFactoryHolder.instance;
	}
	
	FileChunkerFactory() {}

	@Override
	public Chunker createChunker(ChunkTrackerFactory factory) {
		return new FileChunker(this, factory);
	}
}
