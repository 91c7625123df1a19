/*
 * Clicking send runs ChatView.sendMessage, the same path as the centre key in ChatKeyListener.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

class SendButtonClickListener implements View.OnClickListener {
	final ChatView chatView;

	SendButtonClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void onClick(View v) {
		chatView.sendMessage();
	}
}
