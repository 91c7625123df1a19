/*
 * Runnable posted by AutoUploader.onCanceled; running it calls handleCanceled with the captured
 * key.
 */
package com.pelvitec.transfer;

class CancelTask implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    
    CancelTask(AutoUploader outer, Object objKey) {
        owner = outer;
        this.key = objKey;
    }
    
    @Override
    public void run () {
        owner.handleCanceled(key);
    }
}
