/*
 * Reports through an optional Callback whether the engine's countItems finds the Uri;
 * MailServiceImpl.checkExists runs it through checkThenRun.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class MessageExistsCall implements RemoteCallback
{
	final MailServiceImpl owner;
	final Uri uri;
	final Callback callback;
	
	MessageExistsCall(MailServiceImpl owner, Uri uri, Callback callback)
	{
		this.owner = owner;
		this.uri = uri;
		this.callback = callback;
	}

	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		int itemIndex = emailService.countItems(this.uri);
		// Only -1 means missing: 0 gives true, as 5 does, and -1 gives false. A RemoteException
		// skips the callback.
		if(this.callback != null)
			this.callback.onResult(
					Boolean.valueOf(itemIndex != -1)
					);
		
	}

	@Override
	public void onResult(Object obj)
        throws RemoteException
    {
        invoke((IZ7Email) obj);
    }
}
