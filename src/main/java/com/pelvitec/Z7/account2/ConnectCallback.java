/*
 * Final step of checkThenRun: requests the remote service on the owner's handler only when the
 * checks allow it; a false result drops the request without notice.
 */
package com.pelvitec.Z7.account2;

class ConnectCallback implements Callback {
    final AccountServiceImpl owner;
    final RemoteCallback callback;

    ConnectCallback(AccountServiceImpl owner, RemoteCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void onResult(Boolean proceed) {
        if (proceed) owner.sync.request(owner.handler, callback);
    }

    @Override
    public void onResult(Object result) {
        onResult((Boolean) result);
    }
}
