/*
 * Captures a downloader, key and failure, and when run passes the key and failure to the
 * downloader's handleInfoFailed.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class ChunkFailTask implements Runnable {
    
    final AutoDownloader owner;
    
    final Object        key;
    final Failure   error;
    
    ChunkFailTask (AutoDownloader outer,
            Object key, Failure error) {
        owner = outer;
        this.key = key;
        this.error = error;
    }
    
    @Override
    public void run () {
        owner.handleInfoFailed(key, error);
    }
}
