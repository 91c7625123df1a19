/*
 * Handles the transport's send callbacks for the legacy executor and looks tasks up in its
 * dispatcher by the Integer id passed as the reference. A timeout stores a TIMEOUT failure under
 * key 10009 and completes the task as FAILED. A reply with a status code goes to the executor's
 * completeTask as a failed send. A plain reply is only logged.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.c.endpoint.SendResult;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

/**
 * Reports send outcomes for LegacyTaskExecutor. The taskId argument is the task id as an Integer.
 */
class LegacySendObserver implements ResponseListener
{
    final LegacyTaskExecutor outer;

    LegacySendObserver(LegacyTaskExecutor taskExecutor)
    {
        outer = taskExecutor;
    }

    @Override
    public void onFailure(TransportAddress address, Object taskId)
    {
        if (Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "LegacyTaskExecutor", "Send TimeOut");
        // A null id, or an id the dispatcher no longer knows, leaves nothing to do beyond the log
        // line.
        if (taskId != null)
        {
            SDTask sdtask = outer.dispatcher.getTask(((Integer) taskId).intValue());
            if (sdtask != null)
            {
                sdtask.putValue(10009, new Failure(ErrorCode.TIMEOUT));
                outer.dispatcher.complete(sdtask, Result.FAILED);
            }
        }
    }

    @Override
    public void onResponse(TransportAddress address, Object taskId)
    {
        // The task found is used only in the log message; nothing completes here.
        SDTask sdtask = outer.dispatcher.getTask(((Integer) taskId).intValue());
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "LegacyTaskExecutor", (new StringBuilder()).append("Send Succeeded ").append(sdtask).toString());
    }

    @Override
    public void onResponseWithCode(TransportAddress address, Object taskId, byte status)
    {
        if (Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "LegacyTaskExecutor", "Send Failed");
        // The status byte is not passed on; the result is forced to FAILED and the flag is true.
        outer.completeTask(taskId, SendResult.FAILED, true);
    }
}
