/*
 * For each client id it receives, it puts a new FutureResult into the manager's pendingClients,
 * replacing any existing entry, so createClientContext will build that client.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.f.FutureResult;
import com.pelvitec.Z7.common.ResultCallback;

class ClientIdAllocatedListener implements ResultCallback
{
    final ServiceManager manager;

    public ClientIdAllocatedListener(ServiceManager manager)
    {
        this.manager = manager;
    }

    public void onResult(Object result)
    {
        onClientIdAllocated((Integer) result);
    }

    public void onClientIdAllocated(Integer account)
    {
        manager.pendingClients.put(account, new FutureResult());
    }
}
