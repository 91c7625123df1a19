package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.CountDownLatch;

/**
 * A {@link TaskDispatcher} that blocks dispatch requests until the real
 * {@link TaskDispatcher} has been delivered through the {@link ResultCallback}.
 */
public class QueuingTaskProcessor implements ResultCallback, TaskDispatcher {
    private TaskDispatcher    processor;
    /**
     * Opens once, on the first setProcessor call. Later calls replace the processor without
     * blocking anyone again.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);

    @Override
    public void onResult(Object result) {
        setProcessor((TaskDispatcher) result);
    }

    public void setProcessor(TaskDispatcher processor) {
        this.processor = processor;
        readyLatch.countDown();
    }

    @Override
    public boolean dispatch(SDTask task) {
        try {
            // Blocks every caller until a processor is set. On interrupt the wait ends, the error
            // is logged, the interrupt status is kept, and the call goes on to dispatch only if a
            // processor is set.
            readyLatch.await();
        } catch (InterruptedException e) {
            Z7Logger.severe("QueuingTaskProcessor", "Error while initializing task processor", e);
            Thread.currentThread().interrupt();
            if (processor == null) {
                return false;
            }
        }
        return processor.dispatch(task);
    }
}
