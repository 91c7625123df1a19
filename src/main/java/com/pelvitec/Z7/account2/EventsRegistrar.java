/*
 * Registers an AccountEventsHandler with the system manager at construction. The handler reaches
 * the account store through this object's store field.
 */
package com.pelvitec.Z7.account2;

import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.SystemManager;

public class EventsRegistrar {
    final ClientAccountManager store;

    public EventsRegistrar(Handler handler, SystemManager systemManager,
        ClientAccountManager enumerator) {
        store = enumerator;
        systemManager.registerCallback(new AccountEventsHandler(this, handler));
    }
}
