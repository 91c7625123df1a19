package com.pelvitec.transfer;

import java.io.IOException;

class ByteArrayChunker extends Chunker {

    /**
     * The wrapping chunker factory.
     */
    final ByteArrayChunkerFactory owner;
    
    /**
     * The actual data backing the chunked reads. May be large,
     * so will be cleaned up on close.
     */
    private byte[] data;

    @Override
    public void setTarget(Object file) throws IOException {
        // The target must be a byte[], or the cast throws ClassCastException.
        setData((byte[]) file);
    }

    public ByteArrayChunker(ByteArrayChunkerFactory f, ChunkTrackerFactory t) {
        super(t);
        owner = f;
    }

    @Override
    public void close() {

        // Releases the array. A later getSize call throws NullPointerException.
        data = null;
    }
    
    /**
     * @return The size of the data.
     */
    @Override
    public long getSize() {
        
        return data.length;
    }
    
    /**
     * Prepares the chunker for reading by splitting the data into chunks.
     * 
     * @param target Where to read from.
     * @throws IOException
     */
    public void setData(final byte[] target) throws IOException {
        
        super.setTarget(target);
        this.data = target;
        
        final long length = target.length;
        long lRemaining = length;
        
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too big file: " + length + " > " + Integer.MAX_VALUE);
        }
        
        // The capacity is length / chunkSize + 1, so 100000 bytes gives 4. A chunkSize of 0 makes
        // this throw ArithmeticException.
        chunkMap = factory.createTracker((int) (length / chunkSize + 1l));
        
        Chunk chunk;
        // Each chunk takes min(chunkSize, remaining) bytes, so the last one is short. An empty
        // array creates no chunks.
        for (int k = 0, i = 0; i < length; k++) {
            chunk = new ByteArrayChunk(owner,
                    (int) i, 
                    (int) Math.min(chunkSize, lRemaining), 
                    k, 
                    target);
            chunkMap.setPending(chunk, Boolean.FALSE);
            i += chunkSize;
            lRemaining -= chunkSize;
        }
        
        // totalCount comes from the tracker's own count, not from the loop.
        totalCount = chunkMap.count();
    }

    @Override
    public void setSize(long size) {

        throw new UnsupportedOperationException("Resizing not supported for byte arrays");
    }
        
}
