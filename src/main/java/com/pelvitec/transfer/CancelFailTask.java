/*
 * Runnable that AutoUploader.onFailed posts to its Handler; running it calls onCancelFailed with
 * the captured key and failure on the Handler's thread.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class CancelFailTask implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    final Failure error;
    CancelFailTask(AutoUploader outer, Object objKey, Failure incoming) {
        owner = outer;
        this.key = objKey;
        this.error = incoming;
    }
    
    @Override
    public void run () {
        owner.onCancelFailed(key, error);
    }
}
