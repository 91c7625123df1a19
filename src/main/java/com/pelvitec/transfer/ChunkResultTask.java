/*
 * Captures a downloader, key, offset and result object, and when run passes them to the
 * downloader's onInfoDownloaded.
 */
package com.pelvitec.transfer;

class ChunkResultTask implements Runnable {
    
    final AutoDownloader owner;
    
    final Object key;
    final int offset;
    final Object result;

    ChunkResultTask(AutoDownloader outer, Object objKey, int iOffset, Object incoming) {
        owner = outer;
        this.key = objKey;
        this.offset = iOffset;
        this.result = incoming;
    }

    @Override
    public void run() {
        owner.onInfoDownloaded(key, offset, result);
    }
}
