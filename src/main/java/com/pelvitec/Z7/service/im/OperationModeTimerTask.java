/*
 * Runnable that, when run, queues an operation-mode-change timer task on the service's scheduler
 * with a null payload.
 */
package com.pelvitec.Z7.service.im;

class OperationModeTimerTask implements Runnable {
    final InstantMessagingService service;

    OperationModeTimerTask(InstantMessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.taskScheduler.submitTask(ImTask.Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER, null);
    }
}
