/*
 * Calls the engine's createMeetingResponse with the account, the controller's message and folder
 * ids, a mode and a text, and passes the returned Uri to an optional Callback. A RemoteException
 * skips the callback.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class CreateMessageCall implements RemoteCallback
{
	
	final MailServiceImpl owner;
	final MessageController controller;
	/**
	 * MailServiceImpl.createMessage fills mode with its flag argument and text with its mimeType
	 * argument.
	 */
	final int mode;
	final String text;
	final Callback callback;

    CreateMessageCall(MailServiceImpl owner, MessageController controller, int mode, String text, Callback callback)
    {
        this.owner = owner;
        this.controller = controller;
        this.mode = mode;
        this.text = text;
        this.callback = callback;
    }

	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		Uri uri = emailService.createMeetingResponse
					(
		                owner.accountId,
		                controller.getMessageId(),
		                controller.getFolderId(),
		                mode,
		                text
					);
		if(this.callback != null)
			this.callback.onResult(uri);
	}

	@Override
	public void onResult(Object obj)
        throws RemoteException
    {
        invoke((IZ7Email) obj);
    }
	
}
