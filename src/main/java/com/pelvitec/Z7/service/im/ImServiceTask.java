/*
 * Adapts the IM service to the generic task processor: task execution and eligibility are
 * delegated to the service's processTask and isSupportedTask.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.service.task.ClientScheduler;
import com.pelvitec.Z7.service.task.Task;
import com.pelvitec.Z7.service.task.TaskProcessor;
import com.pelvitec.Z7.service.task.TaskRequest;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;

class ImServiceTask extends TaskProcessor {

    final InstantMessagingService service;

    ImServiceTask(InstantMessagingService imService, ClientContext clientContext, ClientScheduler scheduler) {
        super(clientContext, scheduler);
        this.service = imService;
    }

    @Override
    public Result executeTask(Task task) {
        return service.processTask(task);
    }

    @Override
    protected boolean isTaskEligible(TaskRequest request) {
        return service.isSupportedTask(request);
    }

    /**
     * Work counts as online only when the session's connection manager reports connected and the
     * folder's own connection is online as well.
     */
    @Override
    protected boolean isOnline() {
        return service.getFolder().getSession().getConnectionManager().isConnected() && service.getFolder().getConnection().isOnline();
    }
}
