/*
 * A Runnable that calls CommonAdapter.removeNullStateAccounts for one session; sendRequest hands
 * it to ClientConfigManager.runAsSelf before creating an account.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.contact.ClientContext;

class CleanupTask implements Runnable {
    final CommonAdapter owner;
    final ClientContext session;
    
    CleanupTask(CommonAdapter owner, ClientContext session) {
        this.owner = owner;
        this.session = session;
    }
    
    @Override
    public void run()
    {
        owner.removeNullStateAccounts(session);
    }
}
