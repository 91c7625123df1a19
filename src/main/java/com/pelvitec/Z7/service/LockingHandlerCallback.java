package com.pelvitec.Z7.service;

import android.os.Handler;
import android.os.Message;

/**
 * Wrapper class for the Handler.Callback interface that checks the given condition
 * before delegating and calls it again afterwards when it was enabled.
 */
public class LockingHandlerCallback implements Handler.Callback
{   
    private final Handler.Callback delegate;
    private final ServiceCondition wakeLock;
    
    public LockingHandlerCallback(ServiceCondition wakeLock, Handler.Callback callback) {
        this.wakeLock = wakeLock;
        delegate = callback;
    }

    /**
     * isReady is called only when isEnabled returned true. It sits in finally, so it runs even
     * when the delegate throws.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean enabled = false;
        try {
            enabled = wakeLock.isEnabled();
            return delegate.handleMessage(msg);
        } finally {
            if (enabled) {
                wakeLock.isReady();
            }
        }
    }
}
