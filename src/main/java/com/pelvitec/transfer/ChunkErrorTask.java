/*
 * Captures a downloader, key and failure, and when run passes the key and failure to the
 * downloader's handleCancelFailed.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class ChunkErrorTask implements Runnable {
    
    final AutoDownloader owner;
    
    final Object        key;
    final Failure   error;
    ChunkErrorTask(AutoDownloader outer, Object key, Failure error) {
        owner = outer;
        this.key = key;
        this.error = error;
    }
    
    @Override
    public void run () {
        owner.handleCancelFailed(key, error);
    }
}
