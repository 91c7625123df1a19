package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
	final ChatView chatView;

	ConfirmDialogClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	/**
	 * Ends the chat with the current contact address and passes no completion callback.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		chatView.chatManager.getChat(chatView.contactAddress).endChat((Callback) null);
	}
}
