/*
 * Accepts check callbacks, each to be answered with a Boolean through onResult.
 */
package com.pelvitec.Z7.account2;

public interface TaskQueue {
    public void enqueueFirst(Callback callback);

    public void enqueue(Callback callback);
}
