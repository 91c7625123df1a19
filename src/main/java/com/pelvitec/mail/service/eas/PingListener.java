package com.pelvitec.mail.service.eas;

import com.pelvitec.connection.ConnectionListener;

class PingListener implements ConnectionListener {
    final EasAccount account;
    /**
     * Null until the first onDisconnected after a connect; then records whether ping was started.
     */
    Boolean pingState;

    PingListener(EasAccount account) {
        this.account = account;
        pingState = null;
    }

    @Override
    public void onDisconnected() {
        if (pingState == null) {
            // Assignment, not comparison: stores the started flag and stops ping if it was on.
            if (pingState = this.account.started) {
                account.togglePing(false);
            }
        }
    }

    @Override
    public void onConnected() {
        // Restarts ping only if onDisconnected stopped it.
        if (Boolean.TRUE.equals(pingState)) {
            account.togglePing(true);
        }
        pingState = null;
    }

}
