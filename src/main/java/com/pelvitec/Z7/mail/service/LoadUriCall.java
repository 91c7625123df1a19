/*
 * Inserts the held email data through the engine's insertEmail and passes the resulting Uri to the
 * callback; MailServiceImpl.insertEmail starts it without an account check.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class LoadUriCall implements RemoteCallback
{
	final MailServiceImpl owner;
	final EmailDataHolder data;
	final Callback callback;
	
	LoadUriCall(MailServiceImpl owner, EmailDataHolder data, Callback callback)
	{
		this.owner = owner;
		this.data = data;
		this.callback = callback;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		Uri uri = emailService.insertEmail
			(
			    this.data.getData()
			);
		// There is no null check, so the callback is required, and a failed insert never reaches
		// it.
		this.callback.onResult(uri);
	}

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
