/*
 * Runnable that getClientContext starts on a new thread to build one client's context, always with
 * the manager's own looper.
 */
package com.pelvitec.contact;

class ClientContextInitTask implements Runnable
{
    final ServiceManager manager;
    final int accountId;

    public ClientContextInitTask(ServiceManager manager, int accountId)
    {
        this.manager = manager;
        this.accountId = accountId;
    }

    public void run()
    {
        manager.createClientContext(manager.looper, accountId);
    }
}
