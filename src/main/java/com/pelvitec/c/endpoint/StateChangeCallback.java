/*
 * Waits for the offline-status send to finish, then applies the owner's offline state whatever
 * status came back.
 */
package com.pelvitec.c.endpoint;

class StateChangeCallback implements ResultCallback {
    final boolean reconnect;
    final EndpointState owner;

    StateChangeCallback(EndpointState owner, boolean reconnect) {
        this.owner = owner;
        this.reconnect = reconnect;
    }

    @Override
    public void onResult(SendResult status, Object id, byte error) {
        // The stored flag becomes applyState's hard argument: true disconnects now, and false
        // schedules the disconnect.
        owner.applyState(reconnect);
    }
}
