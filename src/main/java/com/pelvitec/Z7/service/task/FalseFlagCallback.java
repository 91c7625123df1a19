/*
 * Forwards each send result to the scheduler's onRequestResult with the flag fixed at false; the
 * error byte is dropped.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.c.endpoint.SendResult;
import com.pelvitec.c.endpoint.ResultCallback;

class FalseFlagCallback implements ResultCallback
{
    final TaskScheduler scheduler;

    FalseFlagCallback(TaskScheduler value)
    {
        scheduler = value;
    }

    @Override
    public void onResult(SendResult status, Object id, byte error)
    {
        scheduler.onRequestResult(id, status, false);
    }
}
