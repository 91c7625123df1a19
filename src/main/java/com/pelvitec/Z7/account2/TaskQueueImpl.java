package com.pelvitec.Z7.account2;

public class TaskQueueImpl implements TaskQueue {
    private TaskQueue delegate;

    // Without a delegate the callback is allowed to proceed at once.
    @Override
    public void enqueueFirst(Callback callback) {
        if (delegate == null) callback.onResult(true);
        else delegate.enqueue(callback);
    }

    @Override
    public void enqueue(Callback callback) {
        // Same as enqueueFirst: without a delegate it approves synchronously on the caller's
        // thread.
        if (delegate == null) callback.onResult(true);
        else delegate.enqueue(callback);
    }
}
