/*
 * Tracks per-chunk pending and done flags; ByteArrayChunker marks each new chunk with
 * setPending(chunk, FALSE) and reads count().
 */
package com.pelvitec.transfer;

import java.util.Collection;

public interface ChunkTracker {

    Boolean isDone(Chunk chunk);

    void reset();

    void setPending(Chunk chunk, Boolean state);

    Boolean isPending(Chunk chunk);

    Collection pendingChunks();

    int count();

}
