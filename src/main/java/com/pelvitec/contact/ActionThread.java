/*
 * Runs one BaseService action on its own thread: code 4 sends the connectors request with the
 * owner's connector list, code 6 creates an account for the FeedEntry argument, and any other code
 * does nothing.
 */
package com.pelvitec.contact;

import com.pelvitec.util.FeedEntry;

class ActionThread extends Thread {
    final BaseService owner;
    final int action;
    final Object argument;

    ActionThread(BaseService owner, int action, Object argument) {
        this.owner = owner;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (action) {
            case 4:
                owner.sendConnectorsRequest(owner.connectors);
                break;
            case 6:
                owner.createAccount((FeedEntry) argument);
                break;
            default:
                break;
        }
    }
}
