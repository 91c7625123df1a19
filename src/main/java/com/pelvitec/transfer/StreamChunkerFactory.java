/*
 * Singleton factory that creates a new StreamChunker on each call, passing itself and the given
 * tracker factory.
 */
package com.pelvitec.transfer;

/**
 * Factory for creating stream chunker instances.
 */
public class StreamChunkerFactory implements ChunkerFactory {
	public static StreamChunkerFactory getInstance() {
		return StreamChunkerFactoryHolder.instance;
	}
	
	StreamChunkerFactory() {}
	
	@Override
	public Chunker createChunker(ChunkTrackerFactory factory) {
		return new StreamChunker(this, factory);
	}
}
