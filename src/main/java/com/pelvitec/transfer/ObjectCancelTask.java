/*
 * Captures a downloader and key, and when run passes the key to the downloader's handleCancelled.
 */
package com.pelvitec.transfer;

class ObjectCancelTask implements Runnable {
    
    final Object key;
    final AutoDownloader owner;
    ObjectCancelTask (AutoDownloader outer, Object key) {
        owner = outer;
        this.key = key;
    }
    
    @Override
    public void run () {
        owner.handleCancelled(key);
    }
}
