/*
 * Passes a parameter Bundle to the engine's createIntent and reports the result to the callback.
 */
package com.pelvitec.Z7.mail.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class GetAttachmentCall implements RemoteCallback
{
	final MailServiceImpl owner;
	final Callback callback;
	final Bundle bundle;
	
	GetAttachmentCall(MailServiceImpl owner, Callback callback, Bundle bundle)
	{
		this.owner = owner;
		this.callback = callback;
		this.bundle = bundle;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		// The callback is used without a null check, so a null callback ends in a
		// NullPointerException after the remote call.
		callback.onResult
		(
			emailService.createIntent(this.bundle)
		);		
	}
	
	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
