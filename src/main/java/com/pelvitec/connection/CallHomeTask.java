/*
 * Runnable that hands off to callHomeHelper.callHome(), which skips the call while roaming.
 */
package com.pelvitec.connection;

class CallHomeTask implements Runnable {
    final ClientConnectionManager manager;

    CallHomeTask(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.callHomeHelper.callHome();
    }
}
