package com.pelvitec.transfer;

/**
 * Implementors should provide means to create
 * {@link ChunkTracker} instances from a previously
 * known initial capacity.
 */
public interface ChunkTrackerFactory {
    
    /**
     * @param capacity The initial capacity for the new
     *  {@link ChunkTracker}.
     * @return A new instance of a {@link ChunkTracker}.
     */
    ChunkTracker createTracker(int capacity);

}
