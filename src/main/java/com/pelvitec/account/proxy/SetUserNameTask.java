/*
 * Task queued by AccountApiImpl.setUserName. It calls setFolderName on the IZ7Email service with
 * the owner's account id and the given user name.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class SetUserNameTask implements RemoteCallback {

	final AccountApiImpl owner;
	final String userName;
	
	SetUserNameTask(AccountApiImpl owner, String userName) {
		this.owner = owner;
		this.userName = userName;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.setFolderName(owner.accountId, userName);
	}

}
