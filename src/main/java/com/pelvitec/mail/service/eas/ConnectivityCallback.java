/*
 * Maps connection loss and recovery to togglePing(false) and togglePing(true) on the account.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.connection.ConnectionListener;

class ConnectivityCallback implements ConnectionListener {
    final EasAccount account;

    ConnectivityCallback(EasAccount account) {
        this.account = account;
    }

    @Override
    public void onDisconnected() {
        this.account.togglePing(false);
    }

    @Override
    public void onConnected() {
        this.account.togglePing(true);
    }
}
