package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;


class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
	final ChatView chatView;

	ConfirmDialogClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	/**
	 * Confirms the block dialog: blocks the current contact and closes the chat.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		chatView.blockContact();
	}
}
