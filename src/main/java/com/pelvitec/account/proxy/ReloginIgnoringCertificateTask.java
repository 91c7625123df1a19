/*
 * Task queued by AccountApiImpl.reloginIgnoringCertificate. When it runs with the IZ7Email
 * service, it calls the method of the same name with the owner's account id.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class ReloginIgnoringCertificateTask implements RemoteCallback {

	final AccountApiImpl owner;

	ReloginIgnoringCertificateTask(AccountApiImpl owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.reloginIgnoringCertificate(owner.accountId);
	}

}
