/*
 * Runnable that, when run, queues an inactivity-timer task on the service's scheduler with no
 * payload.
 */
package com.pelvitec.Z7.service.im;

class InactivityTimerTask implements Runnable {
    final InstantMessagingService service;

    InactivityTimerTask(InstantMessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.taskScheduler.submitTask(ImTask.Z7_TASK_IM_INACTIVITY_TIMER, null);
    }
}
