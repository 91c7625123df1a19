/*
 * Runs on a worker thread and has the config manager report each client id to a
 * ClientIdReceivedListener, which builds the contexts.
 */
package com.pelvitec.contact;

import android.os.Looper;

class ClientIdRequestTask implements Runnable
{
    final ServiceManager manager;
    final Looper looper;

    public ClientIdRequestTask(ServiceManager manager, Looper looper)
    {
        this.manager = manager;
        this.looper = looper;
    }

    public void run()
    {
        manager.services.forEachClient(new ClientIdReceivedListener(this));
    }
}
