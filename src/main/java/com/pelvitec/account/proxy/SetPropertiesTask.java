/*
 * Task queued by AccountApiImpl.setProperties through mapQueue. It sends the owner's account id
 * and the raw HashMap to notifyEventData on the IZ7Common service.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

import java.util.HashMap;

class SetPropertiesTask implements RemoteCallback {

	final AccountApiImpl owner;
	/**
	 * Holds the caller's own map rather than a copy, so any changes made to it before the task
	 * runs are what gets sent.
	 */
	final HashMap properties;
	
	SetPropertiesTask(AccountApiImpl owner, HashMap properties) {
		this.owner = owner;
		this.properties = properties;
	}
	
	@Override
	public void onResult(Object com) throws RemoteException {
		execute((IZ7Common) com);
	}
	
	public void execute(IZ7Common com) throws RemoteException {
		com.notifyEventData(owner.accountId, properties);
	}

}
