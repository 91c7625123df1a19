package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;

/**
 * Runs once the dispatcher hands over the remote service. Any other service type fails the cast.
 */
class SetStringCall implements RemoteCallback {
    final QueuedAccount owner;
    final String name;

    SetStringCall(QueuedAccount owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyName((IZ7Email) service);
    }

    public void applyName(IZ7Email service) throws RemoteException {
        // Uses the wrapper's account id and the name captured at creation.
        service.relogin(owner.accountId, name);
    }
}
