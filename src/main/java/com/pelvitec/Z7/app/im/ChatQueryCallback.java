/*
 * Applies a presence lookup result to a ChatView, refreshing its header, icons and send button,
 * and restarts the message query if the view has since switched chats.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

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

	public void updateChatView(PresenceInfo info) {
		if (!chatView.isClosed()) {
			chatView.updateViewState(info.getMode());
			chatView.updateTitle();
			chatView.updateStatusIcon();
			chatView.updateAccountIcon();
			if (chatView.avatarDrawable != null) {
				chatView.avatarView.setVisibility(View.VISIBLE);
				chatView.avatarView.setImageDrawable(chatView.avatarDrawable);
			}

			chatView.updateSendButton();
			long currentChatId = chatView.chatId;
			// chatId was captured when the lookup began; a mismatch means the chat changed
			// meanwhile, so the old messages and the draft are cleared and a new query starts.
			if (currentChatId != chatId) {
				chatView.getMessageAdapter().changeCursor(null);
				chatView.startQuery();
				chatView.inputField.setText("");
			}
			chatView.scrollToBottom();
		}
	}
}
