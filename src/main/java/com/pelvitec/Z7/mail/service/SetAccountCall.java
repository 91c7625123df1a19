/*
 * Passes the property map unchanged to the engine's setProperties for the owner's account;
 * MailServiceImpl.setProperties sends it through checkWithFallback together with the
 * LifecycleCallback, which this class never calls itself.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

import java.util.Map;

class SetAccountCall implements RemoteCallback
{
	final MailServiceImpl owner;
	final Map properties;
	
	SetAccountCall(MailServiceImpl owner, Map properties)
	{
		this.owner = owner;
		this.properties = properties;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		emailService.setProperties(owner.accountId, properties);
	}

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
