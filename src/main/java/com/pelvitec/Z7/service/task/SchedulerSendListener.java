/*
 * Handles send callbacks for the TaskScheduler and finds tasks in scheduler.queue by the Integer
 * id given as the reference. A timeout records a TIMEOUT failure under key 10009 and completes the
 * task as FAILED. A reply with a status code is passed to onRequestResult as FAILED with the flag
 * true. A plain reply is only logged.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.c.endpoint.SendResult;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Reports send outcomes through scheduler.queue. The taskId argument is the task id as an Integer.
 */
class SchedulerSendListener implements ResponseListener
{

    final TaskScheduler scheduler;

    SchedulerSendListener(TaskScheduler value)
    {
        scheduler = value;
    }

    @Override
    public void onFailure(TransportAddress address, Object taskId)
    {
        Z7Logger.warning("Scheduler", "Send TimeOut");
        // A null id, or a task no longer in the queue, ends the handling after the warning.
        if(taskId != null)
        {
            SDTask sdtask = scheduler.queue.getTask(((Integer)taskId).intValue());
            if(sdtask != null)
            {
                sdtask.putValue(10009, new Failure(ErrorCode.TIMEOUT));
                scheduler.queue.complete(sdtask, Result.FAILED);
            }
        }
    }

    @Override
    public void onResponse(TransportAddress address, Object taskId)
    {
        SDTask sdtask = scheduler.queue.getTask(((Integer)taskId).intValue());
        // The task found is used only for the log text.
        Z7Logger.finest("Scheduler", (new StringBuilder()).append("Send Succeeded ").append(sdtask).toString());
    }

    @Override
    public void onResponseWithCode(TransportAddress address, Object taskId, byte status)
    {
        Z7Logger.warning("Scheduler", "Send Failed");
        // This is the same call TrueFlagCallback makes, but the result is forced to FAILED and the
        // status byte is dropped.
        scheduler.onRequestResult(taskId, SendResult.FAILED, true);
    }
}
