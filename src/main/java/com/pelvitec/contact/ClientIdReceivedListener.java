/*
 * For each client id received, builds a client context with the requesting task's looper. Id 0 is
 * skipped, matching getClientContext, which throws for it.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.ResultCallback;

class ClientIdReceivedListener implements ResultCallback
{
    final ClientIdRequestTask task;

    public ClientIdReceivedListener(ClientIdRequestTask task)
    {
        this.task = task;
    }

    @Override
    public void onResult(Object result)
    {
        onClientIdReceived((Integer) result);
    }

    public void onClientIdReceived(Integer account)
    {
        if (account.intValue() != 0)
            task.manager.createClientContext(task.looper, account);
    }
}
