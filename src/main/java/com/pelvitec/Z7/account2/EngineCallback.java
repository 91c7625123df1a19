/*
 * Listens to one account's quiet-time settings and, on each change, asks the factory's quiet-time
 * handler to update quiet times.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.sync.quiettime.QuietTimeListener;

class EngineCallback implements QuietTimeListener {
    final ClientAccount account;
    final ServiceManager factory;

    EngineCallback(ClientAccount account, ServiceManager factory) {
        this.account = account;
        this.factory = factory;
    }

    @Override
    public void onQuietTimeChanged() {
        factory.getQuietTimeHandler().updateQuietTimes();
    }
}
