/*
 * Runs the local phonebook search for a query on the handler and, when no remote search was
 * submitted, reports the whole search done.
 */
package com.pelvitec.contact;

import com.pelvitec.token.Result;

/**
 * ContactSearch task posted via handler.post
 *
 */
class ContactSearchTask implements Runnable {
    final ContactSearchManager owner;
    final String query;

    ContactSearchTask(ContactSearchManager mngr, String query) {
        owner = mngr;
        this.query = query;
    }

    @Override
    public void run() {
        owner.searchLocal(query);
        if (!owner.hasPendingTasks) {
            owner.notifyDone(Result.SUCCESS, null);
        }
    }
}
