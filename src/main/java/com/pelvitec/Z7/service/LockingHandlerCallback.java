package com.pelvitec.Z7.service;

import android.os.Handler;
import android.os.Message;

/**
 * Wrapper class for the Handler.Callback interface that acquires the given wake lock
 * before delegating and releases it afterwards when acquire returned true.
 */
public class LockingHandlerCallback implements Handler.Callback
{   
    private final Handler.Callback delegate;
    private final WakeLock wakeLock;
    
    public LockingHandlerCallback(WakeLock wakeLock, Handler.Callback callback) {
        this.wakeLock = wakeLock;
        delegate = callback;
    }

    /**
     * release is called only when acquire returned true. It sits in finally, so it runs even
     * when the delegate throws.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean enabled = false;
        try {
            enabled = wakeLock.acquire();
            return delegate.handleMessage(msg);
        } finally {
            if (enabled) {
                wakeLock.release();
            }
        }
    }
}
