/*
 * Whenever the service reports an incoming message, marks the buddy named by the chat's username
 * as read through the chat's service; all other event ids are ignored.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.AccountRef;

public class IncomingMessageListener extends ConnectionListener {
	final ChatView chatView;

	public IncomingMessageListener(ChatView chatView, Handler handler) {
		super(handler);
		this.chatView = chatView;
	}

	@Override
	public void onBundle(Bundle b) {
		AccountRef accountRef = AccountRef.fromId(b.getInt("event-id"));
		if (accountRef == AccountRef.IM_CALLBACK_INCOMING_MESSAGE) {
			chatView.service.buddy(chatView.username).markAsRead();
		}
	}
}
