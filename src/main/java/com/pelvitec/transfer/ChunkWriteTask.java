/*
 * Captures a downloader and one chunk's data, offset, transport and more flag, and when run passes
 * them to handleChunkData.
 */
package com.pelvitec.transfer;

class ChunkWriteTask implements Runnable {
    
    final AutoDownloader owner;
    
    final Object        key;
    final int           offset;
    /**
     * Stored as given, not copied, so changes to the array before run are what gets delivered.
     */
    final byte[]        data;
    final int           transport;
    final boolean       more;
    ChunkWriteTask (AutoDownloader outer,
            Object key, int offset, byte[] data, int transport,  boolean more) {
        owner = outer;
        this.key = key;
        this.offset = offset;
        this.data = data;
        this.transport = transport;
        this.more = more;
    }
    
    @Override
    public void run () {
        owner.handleChunkData(key, offset, data, transport, more);
    }
}
