package com.pelvitec.connection;

class CallHomeTask implements Runnable {
    final ClientConnectionManager connection;

    CallHomeTask(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public void run() {
        // Each tick attempts a call home; in roaming this only rearms the timer.
        this.connection.callHomeHelper.callHome();
    }
}
