package com.pelvitec.Z7.service.task;

import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every callback to the executor's responseListener. On success it also stores the list
 * and the flag on the task and dispatches the task twice.
 */
class ListSendObserver implements ResponseListener
{
    final LegacyTaskExecutor outer;
    final SDTask handler;
    final List items;
    final boolean resultFlag;

    ListSendObserver(LegacyTaskExecutor taskExecutor, SDTask task, List list, boolean flag)
    {
        outer = taskExecutor;
        handler = task;
        items = list;
        resultFlag = flag;
    }

    @Override
    public void onFailure(TransportAddress address, Object refCon)
    {
        outer.responseListener.onFailure(address, refCon);
    }

    @Override
    public void onResponse(TransportAddress address, Object refCon)
    {
        outer.responseListener.onResponse(address, refCon);
        // Keys 1 and 2 hold a copy of the list and the flag; later changes to items do not reach
        // the task.
        handler.putValue(1, new ArrayList(items));
        handler.putValue(2, Boolean.valueOf(resultFlag));
        // Dispatched now and again after 60000 ms, which is 60 s. The timed submission resets the
        // task's status at once, so it goes first: after the task has started, the reset would
        // end its wait for the answer and it would complete without one.
        outer.dispatcher.submitAt(handler, 60000L);
        outer.dispatcher.submit(handler);
    }

    @Override
    public void onResponseWithCode(TransportAddress address, Object refCon, byte status)
    {
        outer.responseListener.onResponseWithCode(address, refCon, status);
    }
}
