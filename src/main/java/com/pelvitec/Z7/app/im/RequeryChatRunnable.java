/*
 * Requeries the chat cursor, and re-registers ChatView's handler only when the requery succeeds
 * and yields at least one row.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.shared.Z7Logger;

class RequeryChatRunnable implements Runnable {
	final ChatView chatView;

	RequeryChatRunnable(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void run() {
		if (chatView.cursor != null && chatView.cursor.requery() && chatView.cursor.moveToFirst()) {
			Z7Logger.finest("ChatView", "updateChat callback");
			chatView.registerHandler();
		}
	}
}
