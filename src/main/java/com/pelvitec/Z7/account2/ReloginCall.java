package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;

/**
 * Runs once the dispatcher hands over the remote service. Any other service type fails the cast.
 */
class ReloginCall implements RemoteCallback {
    final QueuedAccount owner;
    final String password;

    ReloginCall(QueuedAccount owner, String password) {
        this.owner = owner;
        this.password = password;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        relogin((IZ7Email) service);
    }

    public void relogin(IZ7Email service) throws RemoteException {
        // Uses the wrapper's account id and the password captured at creation.
        service.relogin(owner.accountId, password);
    }
}
