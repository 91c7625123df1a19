package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class SetNameTask implements RemoteCallback {

	final AccountApiImpl owner;
	final String name;
	
	SetNameTask(AccountApiImpl owner, String name) {
		this.owner = owner;
		this.name = name;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		// Sends the owner's account id with the name; the name is not checked for null.
		service.relogin(owner.accountId, name);
	}

}
