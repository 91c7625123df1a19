/*
 * Runnable posted by AutoUploader.onChunkProgress; running it calls onChunkDone with the captured
 * key, offset, transport size and more flag, so the acknowledgement is handled on the Handler's
 * thread.
 */
package com.pelvitec.transfer;

class ChunkDoneTask implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    final int offset;
    final int transport;
    final boolean more;
    ChunkDoneTask(AutoUploader outer, Object objKey, int offset, int transport, boolean more) {
        owner = outer;
        this.key = objKey;
        this.offset = offset;
        this.transport = transport;
        this.more = more;
    }
    
    @Override
    public void run () {
        owner.onChunkDone(key, offset, transport, more);
    }
}
