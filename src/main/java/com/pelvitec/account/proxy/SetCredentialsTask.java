/*
 * Task queued by AccountApiImpl.setCredentials through mapQueue. It calls notifyEvent on the
 * IZ7Common service with the owner's account id and the key and value.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class SetCredentialsTask implements RemoteCallback {

	/**
	 * AccountApiImpl passes the username as key and the password as value.
	 */
	SetCredentialsTask(AccountApiImpl owner, String key, String value) {
		this.owner = owner;
		this.key = key;
		this.value = value;
	}
	
	final AccountApiImpl owner;
	final String key;
	final String value;
	
	@Override
	public void onResult(Object common) throws RemoteException {
		execute((IZ7Common) common);
	}
	
	public void execute(IZ7Common common) throws RemoteException {
		common.notifyEvent(owner.accountId, key, value);
	}

}
