/*
 * Creates ByteArrayChunker instances linked back to this factory. The shared instance is held in
 * FactoryHolder.
 */
package com.pelvitec.transfer;

public class ByteArrayChunkerFactory implements ChunkerFactory {
    
    /**
     * Package-private, so code outside the package must use instance().
     */
    ByteArrayChunkerFactory() {}

    /**
     * @return The shared {@link ByteArrayChunkerFactory} instance.
     */
    public static ByteArrayChunkerFactory instance() {
        return FactoryHolder.INSTANCE;
    }

    @Override
    public Chunker createChunker(ChunkTrackerFactory factory) {

        return new ByteArrayChunker(this, factory);
    }

}
