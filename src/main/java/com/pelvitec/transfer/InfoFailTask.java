/*
 * Runnable posted by AutoUploader.onInfoFailed; running it calls handleInfoFailed on the Handler's
 * thread, which resends the info or fails the upload.
 */
package com.pelvitec.transfer;

import com.pelvitec.util.Failure;

class InfoFailTask implements Runnable {
    
    final AutoUploader owner;
    
    final Object key;
    final Failure error;
    
    InfoFailTask(AutoUploader outer,Object objKey, Failure error) {
        owner = outer;
        this.key = objKey;
        this.error = error;
    }
    
    @Override
    public void run () {
        owner.handleInfoFailed(key, error);
    }
}
