package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;

class ChatQueryCallback implements Callback {
	final ChatView chatView;

	final long chatId;

	ChatQueryCallback(ChatView chatView, long id) {
		this.chatView = chatView;
		chatId = id;
	}

	@Override
	public void onResult(Object result) {
		PresenceInfo info = (PresenceInfo) result;
		updateChatView(info);
	}

	/**
	 * Does nothing once the chat is closed. If the view now shows a different chat than chatId,
	 * the old messages are dropped, the message query restarts and the compose box is cleared.
	 */
	public void updateChatView(PresenceInfo info) {
		if (!chatView.isChatClosed()) {
			ChatView.access$500(chatView, info.buddy());
			chatView.updateTitle();
			chatView.updateStatus();
			chatView.updateContactIcon();
			if (chatView.contactIcon != null) {
				// 0 is View.VISIBLE.
				chatView.contactIconView.setVisibility(0);
				chatView.contactIconView.setImageDrawable(chatView.contactIcon);
			}

			chatView.updateComposeState();
			long currentChatId = chatView.currentChatId;
			if (currentChatId != chatId) {
				chatView.messageAdapter.changeCursor(null);
				chatView.startMessageQuery();
				chatView.composeText.setText("");
			}
			chatView.scrollToBottom();
		}
	}
}
