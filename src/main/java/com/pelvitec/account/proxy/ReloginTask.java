package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class ReloginTask implements RemoteCallback {

	final AccountApiImpl owner;
	final String password;
	
	ReloginTask(AccountApiImpl owner, String password) {
		this.owner = owner;
		this.password = password;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		// Sends the owner's account id with the password; the password is not checked for null.
		service.relogin(owner.accountId, password);
	}

}
