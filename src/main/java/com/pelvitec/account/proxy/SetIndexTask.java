/*
 * Task queued by AccountApiImpl.setIndex. It calls queryTotal on the IZ7Email service with the
 * owner's account id, a fixed 0, and the index.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class SetIndexTask implements RemoteCallback {

	final AccountApiImpl owner;
	final int index;
	
	SetIndexTask(AccountApiImpl owner, int index) {
		this.owner = owner;
		this.index = index;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.queryTotal(owner.accountId, 0, index);
	}

}
