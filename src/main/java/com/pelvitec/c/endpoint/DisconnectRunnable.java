/*
 * Timer action that disconnects the given endpoint connection when inactivity expires.
 */
package com.pelvitec.c.endpoint;

class DisconnectRunnable implements Runnable {
    final EndpointConnection connection;

    DisconnectRunnable(EndpointConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.disconnect();
    }
}
