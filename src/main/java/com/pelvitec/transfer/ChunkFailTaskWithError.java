/*
 * Runnable posted by AutoUploader.onChunkFailed. Running it calls handleChunkFailed with the
 * captured key, offset, transport and failure, which ignores other uploads' keys and retries the
 * chunk if its offset is still pending.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class ChunkFailTaskWithError implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    final int offset;
    final int transport;
    final Failure error;

    ChunkFailTaskWithError(AutoUploader outer,
            Object objKey, int offset, int transport, Failure error) {
        owner = outer;
        this.key = objKey;
        this.offset = offset;
        this.transport = transport;
        this.error = error;
    }
    
    @Override
    public void run () {
        owner.handleChunkFailed(key, offset, transport, error);
    }
}
