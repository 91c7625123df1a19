/*
 * Fans an account's index notification out to every non-null listener registered on the manager,
 * in list order on the calling thread. The list is iterated directly, so a listener that adds or
 * removes listeners during onIndex makes the iterator throw.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.account.proxy.IndexCallback;

import java.util.Iterator;

class ManagerListenerForwarder implements IndexCallback {
    final ClientAccountManager manager;

    ManagerListenerForwarder(ClientAccountManager manager) {
        this.manager = manager;
    }

    @Override
    public void onIndex(int accountId) {
        if (manager.listeners != null) {
            Iterator iterator = manager.listeners.iterator();
            while (iterator.hasNext()) {
                IndexCallback listener = (IndexCallback) iterator.next();
                if (listener != null) {
                    listener.onIndex(accountId);
                }
            }
        }
    }
}
