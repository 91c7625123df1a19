package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;

/**
 * Runs once the remote service is available. A non-email service fails the cast.
 */
class ClearAccountCall implements RemoteCallback {
    final QueuedAccount owner;

    ClearAccountCall(QueuedAccount owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyClear((IZ7Email) service);
    }

    public void applyClear(IZ7Email service) throws RemoteException {
        service.reloginIgnoringCertificate(owner.accountId);
    }
}
