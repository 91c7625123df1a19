/*
 * Remote step of QueuedAccount.reloginIgnoringCertificate: the delivered service must be an
 * IZ7Email, and it is asked to relogin the owner's accountId; a RemoteException goes back to the
 * caller.
 */
package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;

class ReloginIgnoringCertificateCall implements RemoteCallback {
    final QueuedAccount owner;

    ReloginIgnoringCertificateCall(QueuedAccount owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        reloginIgnoringCertificate((IZ7Email) service);
    }

    public void reloginIgnoringCertificate(IZ7Email service) throws RemoteException {
        service.reloginIgnoringCertificate(owner.accountId);
    }
}
