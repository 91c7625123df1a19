/*
 * Runnable posted by AutoUploader.onFinished; running it calls requestNextOnDone, which completes
 * the info tasks and requests the first chunk.
 */
package com.pelvitec.transfer;

class InfoDoneTask implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    final boolean more;

    InfoDoneTask(AutoUploader outer, Object objKey, boolean result) {
        owner = outer;
        this.key = objKey;
        this.more = result;
    }

    @Override
    public void run() {
        owner.requestNextOnDone(key, more);
    }
}
