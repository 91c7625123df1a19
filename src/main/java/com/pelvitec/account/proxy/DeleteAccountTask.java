/*
 * Task queued by AccountApiImpl.deleteAccount. When it runs with the IZ7Email service, it calls
 * disable with the owner's account id.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class DeleteAccountTask implements RemoteCallback {

	DeleteAccountTask(AccountApiImpl owner) {
		this.owner = owner;
	}
	
	final AccountApiImpl owner;
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.disable(owner.accountId);
	}
	
}
