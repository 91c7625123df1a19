/*
 * Requeries or refreshes the chat, then posts an optional follow-up runnable to the chat's
 * handler, so that it runs after the refresh on a later loop turn.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.shared.Z7Logger;

class RequeryCallbackRunnable implements Runnable {
	final ChatView chatView;
	private Runnable continuation;

	public RequeryCallbackRunnable(ChatView chatView, Runnable continuation) {
		this.chatView = chatView;
		this.continuation = continuation;
	}

	@Override
	public void run() {
		Z7Logger.finest("ChatView", (new StringBuilder()).append("RequeryCallback with continuation ")
		        .append(continuation).toString());
		chatView.requeryOrRefresh();
		if (continuation != null) {
			chatView.handler.post(continuation);
		}
	}
}
